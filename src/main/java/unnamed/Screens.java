/*
 * Opens the file browser as a full-screen page over the view's main screen, listing its folder
 * before it is shown.
 */
package unnamed;

import android.view.View;

/**
 * Full-screen pages of the main screen.
 */
public final class Screens {
    /** Opens page id (1: the file browser, the only one) over the view's main screen. */
    public static View open(int id, View view, boolean animate) {
        FileBrowser page = new FileBrowser(view);
        page.refresh();
        UiEvents.hostOf(view).open(page, animate);
        return page;
    }
}
