/*
 * Turns the media session's transport calls into the engine's own actions. Play and pause go
 * through Log.handleMediaKey, skips and custom actions go through handleAction codes, and seeks
 * and queue picks go straight to PlaybackEngine.current. Nothing happens while no engine is
 * current.
 */
package unnamed;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The media session's transport calls, run on the main thread. Media keys take the same path as
 * HeadsetReceiver's; queue ids are those MediaSessionController gives: 0x8000000000000000 | track
 * index for a track, 0x4000000000000000 | credit index << 32 | track index for a credit.
 */
public final class SessionCallback extends MediaSession.Callback {
    @Override
    public boolean onMediaButtonEvent(Intent intent) {
        MessageHandler.dispatchMediaKey(intent);
        return true;
    }

    @Override
    public void onPlay() {
        Log.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        // A search request and a media-id request both just play the current book.
        onPlay();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        onPlay();
    }

    @Override
    public void onPause() {
        Log.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public void onSkipToNext() {
        // handleAction takes 32767 for the next track and -32768 for the previous one; other codes
        // are seconds to seek by.
        action(32767);
    }

    @Override
    public void onSkipToPrevious() {
        action(-32768);
    }

    @Override
    public void onSeekTo(long position) {
        // The session's position is the track's.
        if (PlaybackEngine.current != null) {
            PlaybackEngine.current.seekTrack((int) position);
        }
    }

    @Override
    public void onSkipToQueueItem(long id) {
        PlaybackEngine engine = PlaybackEngine.current;
        if (engine == null) {
            return;
        }
        Track[] tracks = engine.tracks();
        // The cast keeps the low 32 bits, which hold the track index; e.g. id 0x4000000200000005
        // gives track 5 and credit 2.
        int index = (int) id;
        if (index < 0 || index >= tracks.length) {
            return;
        }
        Track track = tracks[index];
        if ((id & 0x4000000000000000L) != 0) {
            Credit[] credits = track.credits;
            // The mask drops the flag bits above the credit index.
            int credit = (int) (id >>> 32) & 0x3FFFFFFF;
            if (credits != null && credit < credits.length) {
                // The credit's position within the track is turned into a book position by adding
                // track.start.
                engine.seekBook(track.start + credits[credit].position);
            }
        } else {
            engine.selectTrack(track);
        }
    }

    /** "0" back 30 s, "1" a bookmark at the position, "2" forward 30 s (setup's custom actions). */
    @Override
    public void onCustomAction(String action, Bundle extras) {
        if ("0".equals(action)) {
            action(-30);
        } else if ("2".equals(action)) {
            action(30);
        } else if ("1".equals(action) && PlaybackEngine.current != null) {
            // createBookmark tells the screens (event 2).
            Track track = PlaybackEngine.currentTrack;
            if (track.createBookmark(track.position) != null) {
                Notifier.update(false);
            }
        }
    }

    public static void action(int code) {
        if (PlaybackEngine.current != null) {
            PlaybackEngine.current.handleAction(code);
        }
    }
}
