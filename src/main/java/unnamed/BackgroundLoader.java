/*
 * Runs StorageRoot.loadRoots on a new named thread each time start is called; the single shared
 * instance is the Runnable for every such thread.
 */
package unnamed;

/**
 * Loads the storage roots on a thread of its own when the app starts, so the file browser has
 * them at once.
 */
public final class BackgroundLoader implements Runnable {
    public static final BackgroundLoader instance = new BackgroundLoader();

    /** Each start (one per app start) runs the load on a new thread. */
    public final void start() {
        new Thread(this, "BackgroundLoader").start();
    }

    @Override
    public void run() {
        StorageRoot.loadRoots();
    }
}
