/*
 * Starts a Looper on its own thread and hands it over through holder.key under this thread's
 * monitor, waking the thread that waits for it.
 */
package unnamed;

import android.os.Looper;

/**
 * A thread that runs a Looper; it publishes the looper in holder.key and notifies the thread
 * waiting on it (BaseHandler).
 */
public final class LooperThread extends Thread {
    public CacheEntry holder;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            holder.key = Looper.myLooper();
            notifyAll();
        }
        Looper.loop();
    }
}
