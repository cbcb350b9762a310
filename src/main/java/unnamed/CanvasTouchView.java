/*
 * A view base class that leaves drawing and input to subclasses: onDraw hands drawCanvas the
 * canvas with the view's current width and height, each touch event goes through
 * GestureRouter.route and fires onTouchAction when that returns true, and an accessibility click
 * fires onTouchAction directly.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class CanvasTouchView extends View {
    public abstract void drawCanvas(Canvas canvas, float width, float height);
    public abstract void onTouchAction();

    public CanvasTouchView(View parent) {
        super(parent.getContext());
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (GestureRouter.route(this, event, event.getAction())) {
            onTouchAction();
        }
        // Returning true claims every touch event for this view, whether or not the router acted
        // on it.
        return true;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        drawCanvas(canvas, getWidth(), getHeight());
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle arguments) {
        // An accessibility click triggers the same action as a touch.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            onTouchAction();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
