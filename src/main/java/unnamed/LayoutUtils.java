/*
 * Converts dp to pixels through one shared density factor and positions views that are already
 * measured by calling layout with their measured size. A view must be measured before it is
 * placed, and density must be set before dp is used.
 */
package unnamed;

import android.view.View;

/**
 * Static layout helpers for the dialog and page rows: dp scaling and placing a measured view.
 */
public final class LayoutUtils {
    // Pixels per dp, set by MainActivity from the display (capped so a minimum screen fits).
    public static float density;

    public static int dp(int value) {
        // The cast truncates toward zero: with density 2.75, dp(3) is 8 pixels (8.25 cut), so
        // small sizes can lose part of a pixel.
        return (int) (density * value);
    }

    /** Lays the view out at its measured size with its top left corner at (left, top). */
    public static void place(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /** Places the view gap pixels below another one, aligned to its left edge. */
    public static void placeBelow(View view, View above, int gap) {
        place(view, above.getLeft(), above.getBottom() + gap);
    }

    /** Lays the view out at its measured height but with the given width. */
    public static void placeWithWidth(View view, int top, int left, int width) {
        view.layout(left, top, left + width, top + view.getMeasuredHeight());
    }
}
