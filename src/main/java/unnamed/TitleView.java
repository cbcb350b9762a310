/*
 * A plain View holding a buffered progress, a token and a second view; it draws nothing itself,
 * and other code writes these fields.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * A title row that shows how much of its item is buffered. MessageHandler 10 updates
 * bufferedProgress when the update carries the view's current token, and redraws the view and
 * its progressView.
 */
public class TitleView extends View {
    public View progressView;
    public int bufferedProgress;
    public int token;

    public TitleView(Context context) {
        super(context);
    }
}
