/*
 * Uses the view's pressed state to follow one touch. Down presses the view and cancel releases it.
 * Up releases it and reports a tap only when the touch lifts within the view's bounds.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a tap on a view: a touch that went down on it and comes up inside it.
 */
public final class GestureRouter {
    public static boolean route(View view, MotionEvent event, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                return false;
            case MotionEvent.ACTION_UP:
                // An up with no down on this view before it is ignored.
                if (!view.isPressed()) return false;
                view.setPressed(false);
                return event.getX() >= 0 && event.getY() >= 0
                        && event.getX() < view.getWidth() && event.getY() < view.getHeight();
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                return false;
        }
        return false;
    }
}
