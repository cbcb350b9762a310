/*
 * Plays a book's episodes in order through the native player that PlaybackEngine drives, keeping
 * book.track, track.position and book.position in step. start, the seeks and changeTrack all go
 * through moveTo, which writes the new place and then opens the episode's file or closes the
 * paused one. The native side answers with onOpened, position reports (7) and end-of-file (8). An
 * end moves on with next() until the last episode, where onCompleted runs. Track order and lookups
 * come from the episodes array, compared by identity.
 */
package unnamed;

import android.view.View;

/**
 * The engine that plays a book: its episodes one after another, each opened in the native
 * player. Besides PlaybackEngine's messages it takes 7 (position: arg1 ms into the file, arg2
 * the sequence of the seek it follows) and 8 (end of the file).
 */
public final class PlayerService extends PlaybackEngine {
    public final Book book;
    // The tracks; a bookmark change puts a copy in its place (Credit.refresh), since the media
    // session lists its queue again for another array.
    public Episode[] episodes;

    public PlayerService(Book book, Episode[] episodes) {
        super(book);
        this.book = book;
        this.episodes = episodes;
    }

    /** Makes episode the current track offset ms in; it plays at once when play is set. */
    public final void start(Episode episode, int offset, boolean play) {
        // Event 15 makes the main screens and the track list redraw with the new current track.
        moveTo(episode, offset, play);
        UiEvents.post(15, null);
        if (book instanceof FolderBook) {
            ((FolderBook) book).findNext(this);
        }
    }

    /**
     * The place is written before the file opens, so the screens and a position report see the new
     * track at once; book.position is the track's start plus the offset, e.g. 60000 + 5000 =
     * 65000.
     */
    private void moveTo(Track track, int offset, boolean play) {
        track.position = offset;
        book.track = track;
        book.position = track.start + offset;
        setCurrentTrack(track);
        if (play) {
            open(((Episode) track).path, offset);
        } else if (nativeContext != 0) {
            // Paused: the file is opened again at the track's place by play().
            command(6, 0, 0);
            // With nativeContext at 0, applyTrackSeek only records the place and skips seekTo on
            // the closed file.
            nativeContext = 0;
        }
    }

    @Override
    public void onEvent(int msg, int arg1, int arg2) {
        Track track = book.track;
        switch (msg) {
            case 7:
                // Reports from before the latest seek carry an older place.
                if (arg2 == sequence) {
                    track.position = arg1;
                    book.position = track.start + arg1;
                    UiEvents.post(39, null);
                }
                break;
            case 8:
                // The flag is set before next() runs; on the last episode next() returns false and
                // onCompleted finishes the book.
                endOfFile = true;
                if (!next()) {
                    onCompleted();
                }
                break;
        }
    }

    @Override
    public void onOpened(int position) {
        Track track = book.track;
        // The native player reports where the file actually opened, and that replaces the offset
        // moveTo asked for.
        track.position = position;
        book.position = track.start + position;
    }

    @Override
    public Book getBook() {
        return book;
    }

    private int indexOf(Track track) {
        for (int i = 0; i < episodes.length; i++) {
            if (episodes[i] == track) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean next() {
        // indexOf gives -1 when book.track is not among episodes, so i becomes 0 and nothing
        // moves; on the last episode i equals the length. The next episode starts at 0 and keeps
        // the current play state.
        int i = indexOf(book.track) + 1;
        if (i == 0 || i >= episodes.length) {
            return false;
        }
        changeTrack(episodes[i], playing);
        return true;
    }

    @Override
    public boolean previous() {
        // From the first episode i is -1, and from an unknown track it is -2; both return false.
        int i = indexOf(book.track) - 1;
        if (i < 0) {
            return false;
        }
        changeTrack(episodes[i], playing);
        return true;
    }

    @Override
    public void applyBookSeek(int position) {
        // findAt covers [start, start + duration). With episodes at 0 and 60000, each 60000 ms
        // long, position 90000 finds the second with offset 30000, and 120000 finds none, so the
        // last episode is taken.
        Track track = Track.findAt(episodes, position);
        if (track == null) {
            // Before the start or at the end of what is known: the first or the last track.
            track = position <= 0 ? episodes[0] : episodes[episodes.length - 1];
        }
        // The clamp keeps a negative position on the first episode at offset 0.
        int offset = Math.max(0, position - track.start);
        // Within the current episode only a seek is needed; another episode is made current, and
        // it plays only if playback was running.
        if (track == book.track) {
            applyTrackSeek(offset);
        } else {
            moveTo(track, offset, playing);
        }
    }

    @Override
    public void applyTrackSeek(int pos) {
        Track track = book.track;
        track.position = pos;
        book.position = track.start + pos;
        // Without an open file only the place is stored, and the file later opens there.
        if (nativeContext != 0) {
            seekTo(pos);
        }
        UiEvents.post(39, null);
    }

    @Override
    public void changeTrack(Track next, boolean keepPlaying) {
        moveTo(next, 0, keepPlaying);
        UiEvents.post(15, null);
    }

    @Override
    public Track[] tracks() {
        return episodes;
    }

    /**
     * Plays the episode with the normalized path key offset ms in (-1: where it is). False when
     * the file is not one of this book's.
     */
    public boolean playFile(View view, String key, long length, int offset) {
        for (Episode e : episodes) {
            // Both the byte size and the normalized path must match, so a same-named file of
            // another length is not taken.
            if (e.size == length && CoverFallback.normalize(e.path).equals(key)) {
                if (e != book.track) {
                    // A negative offset (-1) starts another episode at 0, while on the current
                    // episode it leaves the place as it is.
                    moveTo(e, Math.max(offset, 0), playing);
                } else if (offset >= 0) {
                    seekTrack(offset);
                }
                UiEvents.showMain(view);
                return true;
            }
        }
        return false;
    }
}
