/*
 * Provides handlers that run either on the main looper or on a looper thread of their own, started
 * during construction. sendNow and sendDelayed fill a pooled Message with a code, two ints and an
 * object, and schedule it by uptime. The own-thread constructor blocks until the new thread hands
 * back its looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public abstract class BaseHandler extends Handler {
    /* Runs on a new looper thread; the argument only selects this constructor */
    public BaseHandler(int marker) {
        super(createLooper(), null);
    }

    private static Looper createLooper() {
        LooperThread thread = new LooperThread();
        CacheEntry result = new CacheEntry();
        result.index = 0;
        thread.holder = result;

        Looper loop;

        /* Synchronize on the thread */
        synchronized(thread) {
            thread.start();

            /* Wait until the thread has published its looper */
            do {
                try { thread.wait(); } catch(InterruptedException ignored) { }
                loop = (Looper) result.key;
            } while(loop == null);
        }

        return loop;
    }

    public final void sendNow(int id, int arg1, int arg2, Object obj) {
        long time = SystemClock.uptimeMillis();
        Message msg = Message.obtain();
        msg.what = id;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessageAtTime(msg, time);
    }

    public final void sendDelayed(int id, int arg1, int arg2, Object obj, int delay) {
        long time = SystemClock.uptimeMillis() + delay;
        Message msg = Message.obtain();
        msg.what = id;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessageAtTime(msg, time);
    }

    /* Runs on the main looper */
    public BaseHandler() {
        super(Looper.getMainLooper());
    }
}
