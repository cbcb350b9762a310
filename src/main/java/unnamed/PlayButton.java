/*
 * Draws play or pause according to the global playing flag and turns a tap into the engine's
 * toggle action. While playing it paints two bars, each 30% of the width, inside the band from 15%
 * to 85%; while paused it paints a triangle with its base at 15% of the width and its point at 90%
 * width, half height. One Path object is reset and reused on every draw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The main screen's play/pause control: a tap toggles playback.
 */
public final class PlayButton extends CanvasTouchView {
    public final Paint paint;
    public final Path path = new Path();

    public PlayButton(UiEvents ui) {
        super(ui);
        paint = Colors.paint(13);
        setContentDescription(getContext().getString(mdmt.sabp.free.R.string.start_pause));
    }

    @Override
    public void drawCanvas(Canvas canvas, float width, float height) {
        if (PlaybackEngine.playing) {
            float bar = width * 0.3f;
            canvas.drawRect(width * 0.15f, 0, width * 0.15f + bar, height, paint);
            canvas.drawRect(width * 0.85f - bar, 0, width * 0.85f, height, paint);
        } else {
            Path p = path;
            p.reset();
            p.moveTo(width * 0.15f, 0);
            p.lineTo(width * 0.9f, height * 0.5f);
            p.lineTo(width * 0.15f, height);
            p.close();
            canvas.drawPath(p, paint);
        }
    }

    @Override
    public void onTouchAction() {
        PlaybackEngine engine = PlaybackEngine.current;
        // Without an engine, a tap has no effect.
        if (engine != null) engine.handleAction(-32767);
    }
}
