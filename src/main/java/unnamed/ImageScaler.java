/*
 * Computes one uniform factor, the smaller of the width and height ratios, so the whole bitmap
 * fits in the box. It then makes a filtered copy through the caller's matrix.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Scales a cover to the size a view shows it at, keeping its proportions.
 */
public final class ImageScaler {
    /**
     * The bitmap fitted into width x height. With shrinkOnly a bitmap that fits already comes back
     * as it is (the full-size cover is only bounded by the screen); otherwise it is scaled up or
     * down to fill the box on its longer side (the thumbnails).
     */
    public static Bitmap scale(Bitmap bitmap, boolean shrinkOnly, int width, int height, Matrix matrix) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For example, 1000x500 into 300x300 gives min(0.3, 0.6) = 0.3, so the result is 300x150.
        float factor = Math.min((float) width / w, (float) height / h);
        if (factor == 1.0f || shrinkOnly && factor > 1.0f) {
            return bitmap;
        }
        matrix.setScale(factor, factor);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }
}
