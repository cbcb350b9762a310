/*
 * Finds media durations on a looper thread of its own. Construction queues message 0, which starts
 * other services and creates the reusable buffers that later messages use. Message 1 walks an
 * array of sources and message 3 walks an array of episodes, both through resolveDuration. A
 * duration comes from DurationCache when a nonzero one is known, otherwise from the native probe,
 * and positive results are written back and reported with code 19. The counter advanced by nextId
 * lets a scan that is running see that a newer request has replaced it.
 */
package unnamed;

import android.os.Message;
import android.os.SystemClock;

public final class DurationScanHandler extends BaseHandler {
    public BitmapCache buffer;
    public CharBuffer textBuffer;

    public int counter;

    public static DurationScanHandler instance;

    public DurationScanHandler() {
        super(0);
        this.sendNow(0, 0, 0, null);
    }

    public final void resolveDuration(MediaSource2 source, boolean isCacheEntry) {
        Episode episode;
        DurationCache dCache;
        String title, path;
        long fileSize;
        // A cache entry and an episode are read through the same fields, so the rest of the method
        // serves both.
        if(isCacheEntry) {
            dCache = (DurationCache) source;
            episode = null;
            title = dCache.name;
            path = dCache.path;
            fileSize = dCache.size;
        } else {
            dCache = null;
            episode = (Episode) source;
            title = episode.name;
            path = episode.path;
            fileSize = episode.size;
        }

        CharBuffer textBuffer = this.textBuffer;
        int dur;
        int titleLen = title.length();
        /* Copy the three-letter file extension into the text buffer */
        if(titleLen > 4 && title.charAt(titleLen - 4) == '.') {
            char[] texts = textBuffer.chars;
            textBuffer.length = 3;
            title.getChars(titleLen - 3, titleLen, texts, 0);
            ArrayBuilder.lookup(CharBuffer.lookupTable, 23, texts, textBuffer);
        }

        BitmapCache buffer = this.buffer;
        DurationCache ref = DurationCache.find(title, fileSize);
        // A cached nonzero duration avoids opening the file. The native probe runs only on a miss
        // or a cached 0, and a source that fails to open counts as 0.
        dur = ref != null ? ref.duration : 0;

        if(dur == 0) {
            MediaSource src = MediaSource.open(buffer, path);
            dur = src != null ? MediaNative.instance.ffmpeg_get_file_dur_ms(src.handle, src.location) : 0;
        }

        if(dur > 0) {
            if(isCacheEntry) {
                // Bit 0x20 keeps the stored duration from being overwritten, but the entry is
                // still put into the cache and the result is still reported.
                if((dCache.flags & 0x20) == 0) {
                    dCache.duration = dur;
                }
                DurationCache.put(dCache);
            } else {
                if((episode.flags & 0x20) == 0) {
                    episode.duration = dur;
                }
            }
            MessageHandler.sendToHandler(19, source);
        }
    }

    @Override
    public final void dispatchMessage(Message msg) {
        Object ref = msg.obj;
        switch(msg.what) {
            /* Init */
            case 0:
                BackgroundLoader.instance.start();
                MediaSessionController.instance.start();
                Registry.instance.start();
                this.textBuffer = new CharBuffer();
                this.buffer = new BitmapCache(32, 0);
                break;

            /* Extract duration for mediasource */
            case 1:
                boolean skipScan = !Features.isEnabled(7);
                int id = msg.arg1;
                MediaSource2[] sources = (MediaSource2[]) ref;

                // When feature 7 is on, the first source whose low four bits are 0 or 2 starts one
                // SourceScanTask. skipScan then stays set, so no second task starts.
                for(MediaSource2 src : sources) {
                    int kind = src.kind;
                    if(!skipScan) {
                        int type = kind & 0xf;
                        if(type == 0 || type == 2) {
                            skipScan = true;
                            new SourceScanTask(sources, id);
                        }
                    }
                    // Kind 5 is resolved as a cache entry and kinds with bit 64 as episodes. Any
                    // other kind is skipped before the counter check.
                    if(kind == 5) {
                        this.resolveDuration(src, true);
                    } else if(Log.hasFlags(kind, 64)) {
                        this.resolveDuration(src, false);
                    } else {
                        continue;
                    }
                    int current;
                    synchronized(DurationScanHandler.class) {
                        current = DurationScanHandler.instance.counter;
                    }
                    // Stops once nextId has moved the counter past this request's id, so an older
                    // scan gives way to a newer one.
                    if(id != current) {
                        break;
                    }
                }
                break;

            /* Extract duration for episodes */
            case 3:
                Object[] args = (Object[]) ref;
                Episode[] items = (Episode[]) args[1];
                long time = SystemClock.elapsedRealtime();

                for(Episode episode : items) {
                    // After a second of work, if another message 3 is queued, the same args are
                    // queued again behind it and this pass stops. The requeued array is scanned
                    // again from its first episode.
                    if(Log.hasElapsed(time, 1000) && hasMessages(3)) {
                        this.sendNow(3, 0, 0, args);
                        break;
                    }
                    int dur = episode.duration;
                    this.resolveDuration(episode, false);
                    // Only a changed duration is reported and cached.
                    if(episode.duration != dur) {
                        MessageHandler.instance.sendNow(19, 0, 0, args);
                        DurationCache.put(new DurationCache(episode));
                    }
                }
                break;
        }
        return;
    }

    /**
     * Synchronized on the class, which is the same lock the message 1 loop takes to read counter.
     */
    public static synchronized int nextId() {
        return ++instance.counter;
    }
}
