/*
 * Draws a slider row and turns touches on it into values between min and max. The value is clamped
 * on every change, and the page formats the text beside the title only when the value differs from
 * lastValue. Drags report through setValue with notify, and a release or cancel sends event 32, so
 * the page can act once the drag ends.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider row: its title and value text (from the page's formatValue) above a track with a
 * thumb. Dragging changes the value through setValue (the page's onValueChanged), and letting go
 * sends event 32 to the page.
 */
public class SliderView extends View {
    public final int min;
    public final int max;
    public int value;
    // The value the shown text was made for; MIN_VALUE makes the next update() format it again.
    public int lastValue;
    // Marked with a tick on the track (the preamp's 0 dB); MIN_VALUE: no mark.
    public int defaultValue;
    public String title;
    public String text;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Known from the start: pages set the value before they add the row.
    public final BaseCustomView page;

    public SliderView(View parent, int min, int max) {
        super(parent.getContext());
        // The parent must be a BaseCustomView; any other view fails this cast.
        page = (BaseCustomView) parent;
        this.min = min;
        this.max = max;
        value = min;
        paint.setTextSize(LayoutUtils.dp(16));
    }

    public final void setTitle(int textRes) {
        title = AppGlobals.resources.getString(textRes);
        invalidate();
    }

    /** Before the value field is written directly: endUpdate then shows it. */
    public final void beginUpdate() {
        // This makes update() format the text again even when the value is unchanged.
        lastValue = Integer.MIN_VALUE;
    }

    public final void endUpdate() {
        // Directly written values may lie outside the range, so they are clamped before the text
        // is made.
        value = Math.max(min, Math.min(max, value));
        update();
    }

    /** Formats the value text again when the value changed since it was last shown. */
    public final void update() {
        if (value == lastValue) return;
        lastValue = value;
        text = page.formatValue(this, value);
        invalidate();
    }

    /** With notify, the page hears of a change through onValueChanged(this, new value). */
    public final void setValue(int v, boolean notify) {
        v = Math.max(min, Math.min(max, v));
        int old = value;
        value = v;
        update();
        // The page hears only of real changes, so a drag that stays within one value does not call
        // it again.
        if (notify && v != old) page.onValueChanged(this, v);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), LayoutUtils.dp(64));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int pad = LayoutUtils.dp(12);
        Paint p = paint;
        p.setColor(Colors.colors[13]);
        float textY = LayoutUtils.dp(20);
        if (title != null) canvas.drawText(title, 0, textY, p);
        if (text != null) canvas.drawText(text, w - p.measureText(text), textY, p);
        float y = LayoutUtils.dp(44);
        p.setStrokeWidth(LayoutUtils.dp(2));
        canvas.drawLine(pad, y, w - pad, y, p);
        int range = max - min;
        if (defaultValue != Integer.MIN_VALUE && range > 0) {
            // Maps [min, max] onto the track between the pads. With min -10, max 10 and default 0
            // on a 224 px view with 12 px pads, the mark is at 12 + 200 * 0.5 = 112.
            float x = pad + (w - 2 * pad) * (float) (defaultValue - min) / range;
            canvas.drawLine(x, y - pad / 2, x, y + pad / 2, p);
        }
        // With an empty range the thumb stays at the left end.
        float thumb = range > 0 ? pad + (w - 2 * pad) * (float) (value - min) / range : pad;
        canvas.drawCircle(thumb, y, pad, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            page.onEvent(32, this);
            return true;
        }
        int pad = LayoutUtils.dp(12);
        // Gives the touch x as a fraction of the track. With 12 px pads on a 224 px view, x 112
        // gives 0.5, so a 0..100 slider becomes 50. Touches past the ends give fractions outside
        // 0..1, which setValue clamps. Math.max keeps the divisor at least 1.
        float f = (e.getX() - pad) / Math.max(1, getWidth() - 2 * pad);
        setValue(min + Math.round(f * (max - min)), true);
        return true;
    }
}
