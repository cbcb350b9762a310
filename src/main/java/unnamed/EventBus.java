/*
 * Finds a view's nearest enclosing page by walking up the parent chain, then forwards events
 * either to that page or to the app-wide UiEvents.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

/**
 * Route from a view inside a dialog or page to that page (its nearest BaseCustomView ancestor):
 * the rows send their events through it, and a page closes its own dialog with it.
 */
public final class EventBus {
    // null when the view lies in no page.
    public final BaseCustomView page;

    public EventBus(BaseCustomView page) {
        this.page = page;
    }

    public static EventBus from(View view) {
        // A view that is itself a page is its own target; for any other view the search starts at
        // its parent.
        ViewParent p = view instanceof BaseCustomView ? (ViewParent) view : view.getParent();
        while (p != null && !(p instanceof BaseCustomView)) p = p.getParent();
        return new EventBus((BaseCustomView) p);
    }

    /** Hands the event to the page; outside a page it goes to the whole UI. */
    public final void post(int code, Object data) {
        if (page != null) page.onEvent(code, data);
        else UiEvents.post(code, data);
    }

    public final void close() {
        page.dialog.dismiss();
    }
}
