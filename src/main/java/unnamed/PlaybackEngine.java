/*
 * Plays a book through a native media context while keeping one process-wide playback state in
 * static fields. open builds the context via MediaNative.ffmpeg_mk_ctx and
 * Settings.nativeTable.call; play, pause, seekTo and onCompleted send later commands through
 * command. Replies arrive as Messages whose obj must be the path String of the latest open;
 * processMessage handles errors, seek ticks and pause timeouts and passes other codes to onEvent.
 * A new engine releases the previous one and stop clears the shared state, while play, pause and
 * setPlaying keep Log's sleep timer, UI, notification and media session in step.
 */
package unnamed;

import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import libcore.io.Memory;

import mdmt.sabp.free.R;

public abstract class PlaybackEngine extends BaseHandler {
    /**
     * The single active engine; each constructor replaces it and stop sets it to null.
     */
    public static PlaybackEngine current;
    public static Book currentBook;
    public static Track currentTrack;
    public static String currentSource;

    public static boolean playing;
    /**
     * Last playback state code: pause stores its argument, play sets 31, a playback error 30, a
     * pause timeout 32 and stop 0.
     */
    public static int playState;
    public static int pendingDelay;
    public static boolean keepLoaded;

    public boolean released;
    public String path;
    public long nativeContext; // handle from ffmpeg_mk_ctx
    /**
     * Seek counter sent to native with each seek; tick messages 4 and 5 act only when their arg1
     * matches it, so replies to older seeks are ignored.
     */
    public int sequence;
    /**
     * Set on open and on each seek; message 4 zeroes it, which ends the 100 ms repeat of message
     * 5.
     */
    public long lastTickTime;
    /**
     * Incremented by each play; the delayed message 6 from pause carries the value at pause time,
     * so it has effect only if play was not called since.
     */
    public int generation;
    public boolean endOfFile;
    public Book nextBook;
    /**
     * Book positions taken before each successful next, previous or skip from handleAction; beyond
     * 512 entries the oldest are dropped.
     */
    public final IntRingBuffer seekHistory = new IntRingBuffer(64, 512);

    public abstract void onEvent(int msg, int arg1, int arg2);
    public abstract void onOpened(int position);
    public abstract Book getBook();
    public abstract boolean next();
    public abstract void applyBookSeek(int position);
    public abstract void applyTrackSeek(int pos);
    public abstract boolean previous();
    public abstract void changeTrack(Track next, boolean keepPlaying);
    public abstract Track[] tracks();

    /**
     * Releases the previous engine first: writes 1 into the first int of its native context, drops
     * the handle and sets released so processMessage ignores its remaining messages. It also
     * schedules message 15 on MessageHandler five minutes out and resets playState.
     */
    public PlaybackEngine(Book book) {
        PlaybackEngine prev = current;
        if (prev != null) {
            if (prev.nativeContext != 0) {
                Memory.pokeInt(prev.nativeContext + 0, 1, false);
                prev.nativeContext = 0;
            }
            prev.released = true;
        }
        current = this;
        currentBook = book;
        new BitmapScaler(this, book);
        currentSource = book.path;
        MessageHandler.instance.sendDelayed(15, 0, 0, this, 300000);
        book.lastUsed = AppGlobals.coarseTime();
        PlaybackEngine.playState = 0;
    }

    /**
     * Opens a file or folder chosen by the user; an unreadable file returns silently. A directory
     * opens as a FolderBook, reusing one known under the normalized path and dropping its cached
     * file list, and the file browser is shown at that path when opening fails. A file of
     * FileTypes type 1 opens as its own FileBook when one matches path and length, otherwise
     * inside its parent folder's book; anything else gets an unsupported-type toast.
     */
    public static void openFile(View view, File file, int offset) {
        String path = file.getPath();
        if (!PathFilter.isAllowed(path, path.length())) {
            Log.fail(13, path);
        }
        if (!file.canRead()) {
            return;
        }
        if (file.isDirectory()) {
            FolderBook folder = FolderBook.find(CoverFallback.normalize(path));
            if (folder != null) {
                folder.path = path;
                folder.cachedFiles = null;
            } else {
                folder = new FolderBook(path);
            }
            if (folder.open(true)) {
                UiEvents.showMain(view);
            } else {
                FileBrowser browser = (FileBrowser) Screens.open(1, view, false);
                browser.select(browser.entryFor(path, new File(path).isDirectory()));
                browser.refresh();
            }
            return;
        }
        if (path.length() >= 5 && FileTypes.instance.typeOf(path) == 1) {
            long length = file.length();
            Book book = currentBook;
            String key = CoverFallback.normalize(path);
            FileBook single = FileBook.find(key, length);
            if (single != null) {
                // A match that is already the current book is not reopened; only the main screen
                // is shown.
                if (single != book && !single.open(true)) {
                    AppGlobals.showToastResource(R.string.toast_inaccessible_book, Toast.LENGTH_SHORT);
                    return;
                }
                UiEvents.showMain(view);
                return;
            }
            String dirPath = CoverFallback.parentOf(path);
            if (dirPath == null) {
                Log.fail(29, path);
            }
            if (!new File(dirPath).isDirectory()) {
                Log.fail(30, path);
            }
            FolderBook folder = FolderBook.find(CoverFallback.normalize(dirPath));
            // When the folder is already playing, the running engine jumps to the file and starts
            // playing if paused; if playFile fails, the folder is reopened below.
            if (folder != null && folder == currentBook) {
                PlayerService engine = (PlayerService) current;
                if (engine.playFile(view, key, length, offset)) {
                    if (!playing) {
                        engine.play();
                    }
                    return;
                }
            }
            if (folder != null) {
                // A folder found under the normalized key but stored with a different actual path
                // takes the new path and loses its cached listing and saved position.
                if (!folder.path.equals(dirPath)) {
                    folder.path = dirPath;
                    folder.cachedFiles = null;
                    folder.cacheTime = 0L;
                    folder.position = 0;
                    folder.duration = 0;
                }
            } else {
                folder = new FolderBook(dirPath);
            }
            if (!folder.openFile(offset, length, key)) {
                AppGlobals.showToastResource(R.string.toast_inaccessible_dir, Toast.LENGTH_SHORT);
            }
            UiEvents.showMain(view);
            return;
        }
        AppGlobals.showToastResource(R.string.intent_view_unsupported_file_type, Toast.LENGTH_LONG);
    }

    // Time left in the track that plays at the given offset from the current book position, in whole seconds.
    public static int trackRemainingAfter(int offset) {
        if (isPlaying()) {
            Book book = currentBook;
            int position = book.position;
            if (book.duration - position > offset) {
                int target = position + offset;
                Track track = Track.findAt(current.tracks(), target);
                if (track != null) {
                    int remaining = track.duration - (target - track.start);
                    // Rounded down to a multiple of 1000: a track starting at 60000 with duration
                    // 100000 and target 90500 leaves 69500, returned as 69000. When not playing,
                    // when the offset reaches the book's end, or when no track covers the target,
                    // the result is -1.
                    return remaining - remaining % 1000;
                }
            }
        }
        return -1;
    }

    /**
     * Only a change to a different non-null track has side effects, and none while Log.switching
     * is set during a book change in onCompleted: endOfFile resets, the timer notice clears when
     * no timer time is left, and Log is refreshed.
     */
    public static void setCurrentTrack(Track track) {
        Track previous = currentTrack;
        currentTrack = track;
        if (track != null && previous != track) {
            PlaybackEngine engine = current;
            if (!Log.switching) {
                engine.endOfFile = false;
                if (Log.timerLeft == 0L && Log.timerNotice) {
                    Log.timerNotice = false;
                }
                Log.markActivity();
                Log.refresh();
            }
        }
    }

    /**
     * Any Throwable from handling goes to Log.report instead of propagating to the looper.
     */
    @Override
    public final void dispatchMessage(Message msg) {
        try {
            processMessage(msg);
        } catch (Throwable error) {
            Log.report(error);
        }
    }

    public final void processMessage(Message msg) {
        if (this.released) return;
        // Compared by reference: open stores a fresh String, so messages from an earlier open are
        // dropped even when the same file was reopened.
        if (msg.obj != this.path) return;

        int what = msg.what;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        switch (what) {
            // Playback error. arg1 1 is an audio-track failure; other values name the current
            // track for PlayerService or the book otherwise. Clearing nativeContext makes the next
            // play reopen the file instead of resuming.
            case 3: {
                if (arg1 == 1) {
                    AppGlobals.showToastResource(R.string.audio_track_failed, Toast.LENGTH_LONG);
                } else {
                    String title = this instanceof PlayerService ? currentTrack.name : currentBook.name;
                    AppGlobals.showToast(AppGlobals.resources.getString(R.string.toast_playback_error, title), Toast.LENGTH_SHORT);
                }
                setPlaying(false);
                playState = 30;
                nativeContext = 0;
                UiEvents.post(15, null);
                MediaSessionController.refresh();
                Notifier.update(false);
                return;
            }
            // End of seek ticks for the current sequence; clearing lastTickTime stops the message
            // 5 loop.
            case 4:
                if (arg1 == this.sequence) {
                    lastTickTime = 0;
                }
                return;

            case 6:
                // Pause timeout sent by pause: state 32 is set only if no play happened since.
                if (generation == arg1) {
                    playState = 32;
                    MediaSessionController.refresh();
                }
                return;

            // Tick for the current seek: posts UI event 39 and repeats every 100 ms until message
            // 4 clears lastTickTime.
            case 5:
                if (arg1 == sequence) {
                    UiEvents.post(39, null);
                    if (lastTickTime != 0) {
                        sendDelayed(5, arg1, 0, path, 100);
                    }
                }
                return;

            default:
                onEvent(what, arg1, arg2);
        }
    }

    /**
     * Passes an action code and two arguments with this engine's path to the native table; this
     * class sends 2 when play finds a live context, 3 on pause, 4 with the sequence on seek and 6
     * on completion.
     */
    public final void command(int action, int arg1, int arg2) {
        Settings.nativeTable.call(action, arg1, arg2, path);
    }

    /**
     * Maps an action code to a transport step: -32767 and -32765 toggle play and pause, pausing
     * with state 5 or 1 respectively; -32766 does nothing; 32767 and -32768 are next and previous;
     * 8181 selects item 1 in Registry when the current track has an entry at its position. Any
     * other value skips that many seconds, so 30 becomes skip(30000, true).
     */
    public final void handleAction(int action) {
        int position = currentBook.position;
        boolean seek = false;
        switch (action) {
            case -32767:
            case -32765:
                if (playing) {
                    pause(action == -32767 ? 5 : 1);
                } else {
                    play();
                }
                break;

            default:
                seek = skip(action * 1000, true);
                break;

            case -32766:
                break;

            case 32767:
                seek = next();
                break;

            case -32768:
                seek = previous();
                break;

            case 8181:
                if (currentTrack.entryAt(currentTrack.position) != null) {
                    Registry.instance.select(1);
                }
                break;
        }

        // Only a successful next, previous or skip records the book position from before the step;
        // UI event 10 is posted when the history gains its first entry.
        if (seek) {
            IntRingBuffer history = seekHistory;
            history.push(position);
            if (history.size == 1) {
                UiEvents.post(10, null);
            }
        }
    }

    public static boolean isPausedWith(int state) {
        return current != null && !playing && playState == state;
    }

    public static boolean isPlaying() {
        return current != null && playing;
    }

    /**
     * Log activity is refreshed only while playing and outside a book switch.
     */
    public final void seekBook(int position) {
        applyBookSeek(position);
        if (!Log.switching && isPlaying()) {
            Log.markActivity();
            Log.refresh();
        }
    }

    public final void seekTrack(int position) {
        applyTrackSeek(position);
        if (!Log.switching && isPlaying()) {
            Log.markActivity();
            Log.refresh();
        }
    }

    public final void play() {
        if (playing) return;

        // With a live native context this only resumes. Otherwise the file is reopened at the
        // saved position: the current track's file at the track position for PlayerService, the
        // book position otherwise, with negatives clamped to 0.
        if (this.nativeContext != 0) {
            command(2, 0, 0);
            setPlaying(true);
        } else {
            String filePath = this.path;
            Book book = currentBook;
            int position;
            if (this instanceof PlayerService) {
                filePath = ((Episode) book.track).path;
                position = book.track.position;
            } else {
                position = book.position;
            }
            if (position < 0) position = 0;
            open(filePath, position);
        }
        // Shared tail of both branches; the generation bump voids any pending pause timeout.
        PlaybackEngine.playState = 31;
        UiEvents.post(15, null);
        Notifier.update(false);
        MediaSessionController.refresh();
        this.generation++;
    }

    /**
     * Replaces any live context with a new one for path and starts playback at initialPosition.
     */
    public final void open(String path, int initialPosition) {
        long context = this.nativeContext;
        if (context != 0) {
            Memory.pokeInt(context + 0, 1, false);
            this.nativeContext = 0;
        }

        // A new String instance, so processMessage's reference check rejects messages tied to the
        // previous open.
        this.path = new String(path);

        CacheEntry args = new CacheEntry();
        args.key = this.path;
        args.next = this;
        args.size = NativeTable.values[32];
        context = args.timestamp = MediaNative.instance.ffmpeg_mk_ctx();
        // The third argument is 3 for engines other than PlayerService and for PlayerService
        // episodes with flag 0x20, otherwise 1.
        Settings.nativeTable.call(1, initialPosition,
                ((this instanceof PlayerService)
                        ? (((Episode) currentTrack).flags & 0x20) != 0
                        : true) ? 3 : 1,
                args);

        this.nativeContext = context;
        // Starts a new sequence at 0, with message 5 scheduled a second later to begin the tick
        // loop.
        this.sequence = 0;
        this.lastTickTime = SystemClock.elapsedRealtime();

        sendDelayed(5, 0, 0, this.path, 1000);
        setPlaying(true);
        onOpened(initialPosition);
    }

    /**
     * Acts only on an actual change of playing. Stopping freezes the sleep timer: the time left is
     * stored and message 23 removed, or onTimerExpired runs if the deadline passed; with the
     * deadline at 100000 and uptime 40000, timerLeft becomes 60000. Starting outside a book switch
     * rearms message 23 at uptime plus timerLeft. States 6 and 15 are timed pauses: stopping in
     * them keeps resume tracking, and starting from them with resume tracking set only refreshes
     * Log.
     */
    public static void setPlaying(boolean start) {
        boolean was = playing;
        playing = start;
        if (was == start) return;

        int state = playState;
        if (!start) {
            long now = SystemClock.uptimeMillis();
            if (Log.timerLeft != 0L) {
                long remaining = Log.timerDeadline - now;
                if (remaining < 0L) {
                    Log.onTimerExpired();
                } else {
                    MessageHandler.instance.removeMessages(23);
                    Log.timerLeft = remaining;
                }
            }
            boolean timedPause = state == 6 || state == 15;
            if (timedPause) return;
            Log.resumeTime = 0L;
            Log.resumePending = false;
            Log.refresh();
        } else if (!Log.switching) {
            long now = SystemClock.uptimeMillis();
            long duration = Log.timerLeft;
            if (duration != 0L) {
                Log.timerDeadline = SystemClock.uptimeMillis() + duration;
                MessageHandler.instance.sendEmptyMessageAtTime(23, Log.timerDeadline);
            }
            boolean timedPause = state == 6 || state == 15;
            if (timedPause && (Log.resumeTime != 0L || Log.resumePending)) {
                Log.refresh();
                return;
            }
            Log.refreshFrom(now);
        }
    }

    /**
     * After 8388607 the sequence restarts at 0. The new value is written at offset 4 of the native
     * context before the seek command, a negative position is clamped to 0, and a tick is
     * scheduled a second later.
     */
    public final void seekTo(int position) {
        int seq = this.sequence;
        if (seq == 8388607) {
            seq = 0;
        } else {
            seq++;
        }

        Memory.pokeInt(this.nativeContext + 4, seq, false);

        command(4, Math.max(0, position), seq);
        this.sequence = seq;
        this.lastTickTime = SystemClock.elapsedRealtime();

        sendDelayed(5, seq, 0, this.path, 1000);
    }

    /**
     * With feature 4 on, playback moves to nextBook. Log.switching stays set during the change so
     * setPlaying and track updates skip their Log refreshes, and on success the finished book's
     * position and track reset. With no next book, a failed open, or the feature off, stop runs
     * instead.
     */
    public final void onCompleted() {
        command(6, 0, 0);
        this.nativeContext = 0;

        if (Features.isEnabled(4)) {
            Book book = this.nextBook;
            boolean keepUi = Log.detach(this);
            Log.switching = true;
            if (book == null || !book.open(!keepUi)) {
                stop();
                AppGlobals.showToastResource(R.string.toast_next_book_not_found, Toast.LENGTH_SHORT);
            } else {
                Book finishedBook = getBook();
                finishedBook.position = 0;
                finishedBook.track = null;
            }
            Log.switching = false;
            UiEvents.post(15, null);
        } else {
            Log.detach(this);
            stop();
        }
    }

    /**
     * Must be called on the current engine; Log.fail(37) is called otherwise. Resets the book to
     * its start and clears every static playback field. playState is zeroed before
     * setPlaying(false) so the pause is not treated as timed and resume tracking is cleared;
     * released makes later messages for this engine ignored.
     */
    public final void stop() {
        if (current != this) {
            Log.fail(37);
        }
        Book book = getBook();
        book.position = 0;
        book.track = null;

        current = null;
        currentBook = null;
        currentTrack = null;
        path = null;
        nativeContext = 0;
        playState = 0;
        setPlaying(false);
        released = true;
        UiEvents.post(13, null);
        UiEvents.clearPending();
        Notifier.update(true);
        MediaSessionController.refresh();
    }

    /**
     * The state sets how long until message 6 marks the pause as state 32 (10 s for 2, 4, 5 and
     * 15; 30 s for 3; 5 minutes for 6) and how far to rewind (1 s for 15; 3 s for 3 and 20; 5 s
     * for 2, 4, 6, 25 and 40; 0.1 s or 2 s by feature 11 for 0, 1, 5 and 30). Other states get
     * neither.
     */
    public final void pause(int state) {
        if (!playing) return;

        command(3, 0, 0);
        int delay = 0;
        switch (state) {
            case 2:
            case 4:
            case 5: delay = 10000; break;
            case 3: delay = 30000; break;
            case 6: delay = 300000; break;
            case 15: delay = 10000; break;
        }

        if (delay != 0) {
            sendDelayed(6, this.generation, 0, this.path, delay);
        }

        int seekAmount = 0; // rewind applied on pause, in milliseconds

        switch (state) {
            case 15:
                seekAmount = -1000;
                break;
            case 3:
            case 20:
                seekAmount = -3000;
                break;
            case 2:
            case 4:
            case 6:
            case 25:
            case 40:
                seekAmount = -5000;
                break;
            case 0:
            case 1:
            case 5:
            case 30:
                seekAmount = Features.isEnabled(11) ? -100 : -2000;
                break;
        }

        // Stored before setPlaying, which reads playState to recognise the timed pauses 6 and 15.
        playState = state;
        setPlaying(false);
        UiEvents.post(15, null);
        if (seekAmount != 0) {
            skip(seekAmount, false);
        }
        MediaSessionController.refresh();
        Notifier.update(true);
    }

    /**
     * userSkip is true for user skips and false for the rewind on pause. Returns false only when
     * moving to the next track fails.
     */
    public final boolean skip(int seekAmount, boolean userSkip) {
        Book book = currentBook;
        Track track = book.track;
        int pos = track.position;
        int dur = track.duration;
        int abs = pos + seekAmount;
        // Within the first 3 s of a track a backward skip may go negative and reach the book-level
        // seek below; later it clamps at the track start. At 2000 with -5000 the book moves back 5
        // s; at 10000 with -30000 the track seeks to 0.
        if (pos > 3000 && abs < 0) {
            abs = 0;
        }

        if (abs > dur) {
            if (userSkip) {
                boolean nextTrack = next();
                if (nextTrack) {
                    // track still refers to the finished track, which is reset to its start.
                    track.position = 0;
                }
                return nextTrack;
            }
            // On the rewind on pause, jumping past the end lands 3 s before the end, unless
            // already there.
            if (pos < (dur - 3000)) {
                seekTrack(dur - 3000);
            }
            return true;
        }

        if (abs < 0) {
            if (userSkip) {
                abs = book.position + seekAmount;
                // The user skip clamps the book position at 0; the rewind on pause only returns to
                // the track start.
                seekBook(abs >= 0 ? abs : 0);
            } else {
                seekTrack(0);
            }
            return true;
        }

        seekTrack(abs);
        return true;
    }

    /**
     * The new track keeps the current playing state.
     */
    public final void selectTrack(Track track) {
        changeTrack(track, playing);
    }
}
