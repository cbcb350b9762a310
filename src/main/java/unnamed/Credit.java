package unnamed;

import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * A bookmark: a whole second of a track, with an optional name. A track's bookmarks are also its
 * credits in the media session's queue. As a Comparator it orders bookmarks by position.
 */
public final class Credit implements Comparator<Credit> {
    public final Track track;
    public final int position; // ms, a whole second
    public String name; // null: no name
    // Made by buildText: label is the position as text, text the label and the name.
    public String label;
    public String text;
    // "\u0001" marks a track's main credit in the media session's queue; bookmarks have none.
    public String key;

    public Credit(int seconds, Track track) {
        this.position = seconds * 1000;
        this.track = track;
    }

    /** Makes label and text where they are null (cleared after a rename). */
    public final void buildText(TextBuilder tb) {
        if (label == null) {
            tb.appendPosition(position);
            label = tb.build();
        }
        if (text == null) {
            tb.append(label);
            if (name != null) {
                tb.appendChar(' ');
                tb.append(name);
            }
            text = tb.build();
        }
    }

    /**
     * The track's bookmarks changed: the media session's queue lists them as its credits (it is
     * built again for a new tracks array), and Notifier keeps them by the track's file to save them.
     */
    public final void refresh() {
        track.credits = track.bookmarks;
        String path = ((Episode) track).path;
        synchronized (Notifier.bookmarks) {
            if (track.bookmarks == null) Notifier.bookmarks.remove(path);
            else Notifier.bookmarks.put(path, track.bookmarks);
        }
        if (PlaybackEngine.current instanceof PlayerService) {
            PlayerService engine = (PlayerService) PlaybackEngine.current;
            engine.episodes = engine.episodes.clone();
        }
        MediaSessionController.refresh();
    }

    @Override
    public int compare(Credit a, Credit b) {
        return Integer.compare(a.position, b.position);
    }

    /**
     * Export bookmarks (the menu): the current book's bookmarks as plain text, one track name
     * line followed by a line per bookmark, pending for ExportBookmarksPage (dialog 9).
     */
    public static void openExport(View anchor) {
        if (PlaybackEngine.current == null) return;
        TextBuilder out = new TextBuilder(1024);
        for (Track t : PlaybackEngine.current.tracks()) {
            Credit[] a = t.bookmarks;
            if (a == null) continue;
            out.append(t.name);
            out.appendChar('\n');
            for (Credit c : a) {
                c.buildText(TextBuilder.shared);
                out.appendChar('\t');
                out.append(c.text);
                out.appendChar('\n');
            }
        }
        byte[] bytes = out.build().getBytes(StandardCharsets.UTF_8);
        BitmapCache data = new BitmapCache(0, bytes.length);
        data.data = bytes;
        ExportBookmarksPage.pendingData = data;
        ExportBookmarksPage.pendingFileName = PlaybackEngine.currentBook.name + ".txt";
        DialogRow.show(anchor, 9, null, null);
    }
}
