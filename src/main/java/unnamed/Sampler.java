/*
 * Switches the colors to the night theme, then repaints the activity's root background and redraws
 * the given content.
 */
package unnamed;

import android.view.View;

/**
 * Applies the night theme to an open activity's content.
 */
public final class Sampler {
    public static void applyTheme(View contentView) {
        Colors.applyTheme(true);
        contentView.getRootView().setBackgroundColor(Colors.colors[5]);
        contentView.invalidate();
    }
}
