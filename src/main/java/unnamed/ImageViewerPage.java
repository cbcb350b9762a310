/*
 * Draws the bitmap into a rectangle centred on the view, either at its own size or scaled to fit,
 * and draws nothing while no bitmap is set.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Full-screen page that shows one picture (a book's cover), centred on the background. Back
 * closes it like any page.
 */
public final class ImageViewerPage extends View {
    public Bitmap bitmap;
    // 1: scaled to fit the page, keeping its proportions; 0: at its own size.
    public int mode;
    /**
     * Bitmap filtering smooths the picture when it is scaled.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final RectF rect = new RectF();

    public ImageViewerPage(View parent) {
        super(parent.getContext());
        setBackgroundColor(Colors.colors[5]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = bitmap;
        if (b == null) return;
        float w = getWidth(), h = getHeight();
        // For example, a 500x1000 bitmap on a 1000x1000 page in mode 1 gives min(2, 1) = 1, so it
        // draws at 500x1000 with its left edge at 250.
        float scale = mode == 1 ? Math.min(w / b.getWidth(), h / b.getHeight()) : 1f;
        float bw = b.getWidth() * scale, bh = b.getHeight() * scale;
        rect.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        canvas.drawBitmap(b, null, rect, paint);
    }
}
