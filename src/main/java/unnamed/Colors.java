/*
 * Holds the theme palette in a 16-slot array indexed by role, fills it for night or day, and makes
 * anti-aliased paints from it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Theme colours: 5 background, 6 dots, 8 separators, 13 text and buttons, 14 notification
 * background.
 */
public final class Colors {
    public static Bitmap horizontalDots;
    public static Bitmap verticalDots;
    public static int[] colors = new int[16];

    public static void applyTheme(boolean night) {
        int[] c = colors;
        // Only slots 5, 6, 8, 13 and 14 are set; the rest stay 0.
        c[5] = night ? 0xFF121212 : 0xFFFAFAFA;
        c[6] = night ? 0xFFB0B0B0 : 0xFF606060;
        c[8] = night ? 0xFF404040 : 0xFFC0C0C0;
        c[13] = night ? 0xFFE8E8E8 : 0xFF202020;
        c[14] = night ? 0xFF202020 : 0xFFF0F0F0;
    }

    public static Paint paint(int index) {
        // Each call makes a new Paint with the colour that is current now; it does not follow a
        // later theme change.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(colors[index]);
        return p;
    }
}
