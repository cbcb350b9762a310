/*
 * Simulates playback on the engine's looper. open reads the WAV duration and starts a position
 * clock from base and since; tick reports the position every REPORT_INTERVAL ms and sends end of
 * file at the duration. Pause, resume, seek and free adjust that clock. Commands for another path
 * are ignored, and ticks stop once the engine drops this context or is released.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;

/**
 * Stands in for the native engine library "n2018020": call() is its player. It plays no sound;
 * the play clock runs on SystemClock, the duration comes from the file itself (WAV through
 * javax.sound.sampled; any other type is a playback error), and it answers the engine with
 * messages whose obj is the path object it was opened with: 3 error, 4 seek done (arg1 = the
 * seek's sequence), 7 position (arg1 = ms into the file, arg2 = sequence of the last seek) and
 * 8 end of the file. values is the app's settings array, which the library reads too.
 */
public final class NativeTable {
    // Slots: 13 timer length, 14/15 auto-timer start/stop minutes, 32 preamp, 33 last timer.
    public static int[] values = new int[64];

    // Ms between position reports while playing.
    public static final int REPORT_INTERVAL = 100;

    public PlaybackEngine engine;
    public Object path; // identity of the open; commands for another path are ignored
    public long context;
    public Handler clock;
    public int duration;
    public int base; // ms into the file at time since
    public long since;
    public boolean running;
    public int sequence;
    public final Runnable tick = this::tick;

    /** 1 open (arg1 position, arg2 mode, obj CacheEntry), 2 resume, 3 pause, 4 seek, 6 free. */
    public void call(int action, int arg1, int arg2, Object obj) {
        if (action == 1) {
            open((CacheEntry) obj, arg1);
            return;
        }
        if (obj != path || path == null) {
            return;
        }
        switch (action) {
            case 2:
                since = SystemClock.uptimeMillis();
                running = true;
                schedule();
                break;
            case 3:
                base = position();
                running = false;
                clock.removeCallbacks(tick);
                break;
            case 4:
                base = Math.min(arg1, duration);
                since = SystemClock.uptimeMillis();
                sequence = arg2;
                send(4, arg2, 0);
                schedule();
                break;
            case 6:
                clock.removeCallbacks(tick);
                running = false;
                path = null;
                engine = null;
                break;
        }
    }

    private void open(CacheEntry args, int position) {
        if (clock != null) {
            clock.removeCallbacks(tick);
        }
        engine = (PlaybackEngine) args.next;
        path = args.key;
        context = args.timestamp;
        clock = new Handler(engine.getLooper());
        running = false;
        sequence = 0;
        duration = MediaNative.durationOf(new File((String) path));
        if (duration <= 0) {
            send(3, 0, 0);
            path = null;
            return;
        }
        base = Math.max(0, Math.min(position, duration));
        since = SystemClock.uptimeMillis();
        running = true;
        send(4, 0, 0);
        schedule();
    }

    private int position() {
        if (!running) {
            return base;
        }
        return (int) Math.min(duration, base + SystemClock.uptimeMillis() - since);
    }

    private void schedule() {
        clock.removeCallbacks(tick);
        if (running) {
            clock.postDelayed(tick, Math.min(REPORT_INTERVAL, duration - position()));
        }
    }

    private void tick() {
        // The engine stops a context by writing into it, which is a no-op on the JVM; an engine
        // that no longer holds this context has stopped it.
        if (!running || engine.nativeContext != context || engine.released) {
            running = false;
            return;
        }
        int position = position();
        send(7, position, sequence);
        if (position >= duration) {
            base = duration;
            running = false;
            send(8, 0, 0);
            return;
        }
        schedule();
    }

    private void send(int what, int arg1, int arg2) {
        Message.obtain(engine, what, arg1, arg2, path).sendToTarget();
    }
}
