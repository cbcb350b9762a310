/*
 * Shows a centred TextView with either the full-version notice or a given text, padded by 16 dp
 * and coloured with palette entry 13.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import mdmt.sabp.free.R;

/**
 * Full-screen message: the one for a device with the full app installed, or a given text.
 */
public final class MessageView extends TextView {
    public MessageView(Activity activity) {
        this(activity, activity.getString(R.string.full_version_installed));
    }

    public MessageView(Activity activity, String text) {
        super(activity);
        setGravity(Gravity.CENTER);
        // The same truncation as LayoutUtils.dp(16).
        int padding = (int) (16 * LayoutUtils.density);
        setPadding(padding, padding, padding, padding);
        setTextColor(Colors.colors[13]);
        setText(text);
    }
}
