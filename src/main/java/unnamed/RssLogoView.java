/*
 * A plain View that only adds a flags field, which other code writes once the picture has loaded.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The logo of a feed; flag 1 is set (MessageHandler 8) once its picture has loaded.
 */
public class RssLogoView extends View {
    public int flags;

    public RssLogoView(Context context) {
        super(context);
    }
}
