/*
 * A thread, started by its constructor, that sums the known durations of the audio files in each
 * folder source of a listing. It hands each nonzero total to the main thread as message 19. Before
 * every source it checks DurationScanHandler's counter under the class lock, and it ends as soon
 * as the counter no longer equals its id.
 */
package unnamed;

import java.io.File;

/**
 * With feature 7, the folders of a listing show the length of the audio files in them: this
 * thread adds up the durations already found for those files. It stops once a newer listing
 * takes DurationScanHandler's counter.
 */
public final class SourceScanTask extends Thread {
    public final MediaSource2[] sources;
    public final int id;

    public SourceScanTask(MediaSource2[] sources, int id) {
        this.sources = sources;
        this.id = id;
        start();
    }

    @Override
    public void run() {
        CharBuffer types = new CharBuffer();
        for (MediaSource2 source : sources) {
            synchronized (DurationScanHandler.class) {
                if (DurationScanHandler.instance.counter != id) {
                    return;
                }
            }
            // Only kinds 0 and 2 are read as folders with a path; other sources are skipped.
            int kind = source.kind & 0xf;
            if (kind != 0 && kind != 2) {
                continue;
            }
            File[] files = new File(((DurationCache) source).path).listFiles();
            if (files == null) {
                continue;
            }
            int total = 0;
            for (File file : files) {
                if (types.classify(file.getName()) == 1) {
                    DurationCache known = DurationCache.find(file.getName(), file.length());
                    if (known != null) {
                        // Files with no known duration add nothing, so the total can fall short of
                        // the folder's full length.
                        total += known.duration;
                    }
                }
            }
            if (total > 0) {
                source.duration = total;
                MessageHandler.sendToHandler(19, source);
            }
        }
    }
}
