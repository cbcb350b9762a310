/*
 * Runs a worker thread over a private queue. send wraps the four values in a CacheEntry, appends
 * it and wakes the thread; run calls setup once, then takes messages one at a time under the queue
 * lock and hands each to handleMessage outside that lock. flush empties the queue of messages not
 * yet taken.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * Thread with a queue of its own: it runs setup() once, then handleMessage for each send(), in
 * the order sent. A failing message is reported and the thread goes on with the next one.
 */
public abstract class MessageDispatcher extends Thread {
    public final ArrayDeque<CacheEntry> queue = new ArrayDeque<>();

    public abstract void setup();

    public abstract void handleMessage(int what, int arg1, int arg2, Object obj);

    public final void send(int what, int arg1, int arg2, Object obj) {
        CacheEntry message = new CacheEntry();
        message.index = what;
        message.size = arg1;
        // arg2 is stored in timestamp and cast back to int in run, so it comes back unchanged.
        message.timestamp = arg2;
        message.key = obj;
        synchronized (queue) {
            queue.add(message);
            queue.notify();
        }
    }

    /** Drops the messages not handled yet: a newer state replaces them. */
    public final void flush() {
        synchronized (queue) {
            queue.clear();
        }
    }

    @Override
    public final void run() {
        setup();
        for (;;) {
            CacheEntry message;
            synchronized (queue) {
                while ((message = queue.poll()) == null) {
                    try {
                        // Interrupts are swallowed; the thread goes back to waiting.
                        queue.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            try {
                // The call runs outside the lock, so send doesn't block while a message is being
                // handled.
                handleMessage(message.index, message.size, (int) message.timestamp, message.key);
            } catch (Throwable t) {
                Log.report(t);
            }
        }
    }
}
