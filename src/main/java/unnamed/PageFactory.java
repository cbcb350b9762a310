/*
 * Builds an ImageViewerPage for the given parent, with mode 1 when fit is set and 0 otherwise.
 */
package unnamed;

import android.view.View;

/**
 * Makes the full-screen pages that are opened by number; 5 is the image viewer, the only one.
 */
public final class PageFactory {
    /** fit: the page shows its content scaled to fit the screen. */
    public static View create(int kind, View parent, boolean fit) {
        ImageViewerPage page = new ImageViewerPage(parent);
        page.mode = fit ? 1 : 0;
        return page;
    }
}
