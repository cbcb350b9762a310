/*
 * Lays out a dialog page inside padding given in dp. onMeasure and onLayout remove the padding,
 * hand the inner size to the measureContent and layoutContent hooks that subclasses override, then
 * add the padding back. The other methods are default callbacks that the dialog and its rows call,
 * and pages override the ones they need.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content of a dialog or page. Subclasses measure and place their rows in content coordinates;
 * the padding (in dp) is added around them here.
 */
public abstract class BaseCustomView extends ViewGroup {
    /**
     * Set by DialogRow.show before configureDialog runs.
     */
    public BaseDialog dialog;
    public int horizontalPadding;
    public int verticalPadding;

    public BaseCustomView(View parent) {
        super(parent.getContext());
    }

    public BaseCustomView(Context context) {
        super(context);
    }

    public void addRow(View view) {
        addView(view);
    }

    public boolean configureDialog(DialogRow dialog) { return true; }

    public void layoutContent(int width, int height) { }

    public void measureContent(int width, int height, int widthSpec, int heightSpec) {
        setMeasuredDimension(width, 0);
    }

    public void onEvent(int code, Object data) { }

    public void onDialogClosed(boolean positive) { }

    /** The positive button; by default it closes like any positive answer. */
    public void saveValue(boolean userDismiss) {
        onDialogClosed(true);
    }

    public String formatValue(SliderView slider, int value) {
        TextBuilder.shared.appendInt(value);
        return TextBuilder.shared.build();
    }

    public void onValueChanged(SliderView slider, int value) { }

    public void onStateChanged(boolean checked) { }

    public void setDontShowAgain(boolean checked) { }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int hp = (int) (LayoutUtils.density * horizontalPadding);
        int vp = (int) (LayoutUtils.density * verticalPadding);
        int width = Math.max(0, MeasureSpec.getSize(widthSpec) - 2 * hp);
        int height = Math.max(0, MeasureSpec.getSize(heightSpec) - 2 * vp);
        // Example: density 2 and horizontal padding 8 give 16 px per side, so a 600 px width
        // leaves 568 for the content, passed as exact. The height is passed as at most what
        // remains, or as unbounded when the parent gave no bound.
        measureContent(width, height, width | MeasureSpec.EXACTLY,
                height | (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
        // measureContent must already have set the measured size, which is read back here before
        // the padding is added.
        setMeasuredDimension(getMeasuredWidth() + 2 * hp, getMeasuredHeight() + 2 * vp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int hp = (int) (LayoutUtils.density * horizontalPadding);
        int vp = (int) (LayoutUtils.density * verticalPadding);
        layoutContent(r - l - 2 * hp, b - t - 2 * vp);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Runs after layoutContent, so children placed at (0,0) end up at the padding's
            // corner.
            child.offsetLeftAndRight(hp);
            child.offsetTopAndBottom(vp);
        }
    }
}
