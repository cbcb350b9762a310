/*
 * Builds the scrolling list of the current engine's tracks with their bookmarks, and the main menu
 * laid over the screen. Every row is a TextView whose tag says what a click does: a Track selects
 * it, a Credit opens the bookmark's name dialog, and an Integer is a menu string id that
 * runMenuItem runs. The list is rebuilt from PlaybackEngine's static state on the UI events that
 * handleMessage lists. Its scroll position goes through ui.history: saveState pushes it and the
 * next PlaylistView pops it.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import mdmt.sabp.free.R;

/**
 * The current book's tracks, each with its bookmarks below it, and the main menu over the list.
 * Choosing a track selects it; choosing a bookmark opens its name dialog.
 */
public final class PlaylistView extends ScrollView implements View.OnClickListener {
    public final UiEvents ui;
    public final LinearLayout rows;
    public LinearLayout menu;

    public PlaylistView(UiEvents ui) {
        super(ui.getContext());
        this.ui = ui;
        rows = new LinearLayout(ui.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        // A recreated screen gets back the scroll position that saveState kept.
        IntRingBuffer history = ui.history;
        if (history.size != 0) {
            // Popping the value means only the first list made after a restore scrolls to it.
            final int y = history.items[--history.size];
            // Posted so the scroll runs after the rows that rebuild adds have been laid out.
            post(new Runnable() { @Override public void run() { scrollTo(0, y); } });
        }
        rebuild();
    }

    /**
     * True only when a view with the id exists in the screen and it and its parents are shown.
     */
    public static boolean isVisible(UiEvents ui, int id) {
        View v = ui.findViewById(id);
        return v != null && v.isShown();
    }

    public void saveState() {
        // Pushed onto the same buffer that the constructor pops from.
        ui.history.push(getScrollY());
        // An open file browser comes back at its folder.
        View page = ui.page;
        ui.paths = page instanceof FileBrowser && ((FileBrowser) page).dir != null
                ? new Parcelable[] { Uri.fromFile(new File(((FileBrowser) page).dir)) } : null;
    }

    public void handleMessage(int what, Object obj) {
        switch (what) {
            case 2:
            case 13:
            case 15:
            case 19:
            case 20:
            case 24:
                rebuild();
                break;
        }
    }

    public final void rebuild() {
        // Every rebuild starts from no rows, so with no engine or no tracks the list stays empty.
        rows.removeAllViews();
        PlaybackEngine engine = PlaybackEngine.current;
        if (engine == null) return;
        Track[] tracks = engine.tracks();
        if (tracks == null) return;
        for (Track t : tracks) {
            // Each build() takes the text out of the shared builder and empties it for the next
            // row.
            TextBuilder tb = TextBuilder.shared;
            // Identity with the engine's current track marks the playing row.
            if (t == PlaybackEngine.currentTrack) tb.append("\u25b6 ");
            tb.append(t.name);
            tb.append("  ");
            tb.appendDuration(t.duration);
            rows.addView(row(tb.build(), t, 16));
            if (t.bookmarks != null) {
                for (Credit c : t.bookmarks) {
                    if (c == null) continue;
                    c.buildText(TextBuilder.shared);
                    // Bookmarks are indented 32 dp against the tracks' 16, so they show under
                    // their track.
                    rows.addView(row(c.text, c, 32));
                }
            }
        }
    }

    public final TextView row(String text, Object tag, int indentDp) {
        TextView v = new TextView(getContext());
        // The padding is 8 dp, scaled by the screen density; the left side takes indentDp instead.
        int p = (int) (LayoutUtils.density * 8);
        v.setPadding((int) (LayoutUtils.density * indentDp), p, p, p);
        v.setTextColor(Colors.colors[13]);
        v.setText(text);
        // onClick branches on this tag.
        v.setTag(tag);
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Track) {
            PlaybackEngine engine = PlaybackEngine.current;
            if (engine != null) engine.selectTrack((Track) tag);
        } else if (tag instanceof Credit) {
            // The name dialog without args edits an existing bookmark.
            StorageAccessPage.pendingCredit = (Credit) tag;
            DialogRow.show(ui, 6, null, null);
        } else if (tag instanceof Integer) {
            // The menu closes before its entry runs, so a page that the entry opens is not covered
            // by it.
            dismissMenu();
            runMenuItem((Integer) tag);
        }
    }

    // Menu entries: the openers of the pages that nothing else opens.
    public static final int[] MENU = { R.string.mi_open_folder, R.string.duration, R.string.mi_timer_length,
            R.string.dp_auto_timer_starts_at, R.string.dp_auto_timer_stops_at, R.string.volume,
            R.string.mi_add_bookmark, R.string.export_bookmarks, R.string.mi_exit };

    public final void showMenu() {
        LinearLayout m = menu = new LinearLayout(getContext());
        m.setOrientation(LinearLayout.VERTICAL);
        m.setBackgroundColor(Colors.colors[14]);
        // The string id is boxed as an Integer tag, which onClick tells apart from Tracks and
        // Credits.
        for (int res : MENU) m.addView(row(getContext().getString(res), res, 16));
        // Added last to the FrameLayout, the menu lies over the list and any open page.
        ui.addView(m);
        ui.state = 1;
    }

    public void dismissMenu() {
        if (menu == null) return;
        ui.removeView(menu);
        menu = null;
        // Only the menu's state is reset; a page opened meanwhile keeps state 2.
        if (ui.state == 1) ui.state = 0;
    }

    public final void runMenuItem(int res) {
        if (res == R.string.mi_open_folder) {
            Screens.open(1, ui, false);
        } else if (res == R.string.duration || res == R.string.mi_timer_length) {
            DurationPicker.launch(ui, res == R.string.mi_timer_length);
        } else if (res == R.string.dp_auto_timer_starts_at || res == R.string.dp_auto_timer_stops_at) {
            Bundle args = new Bundle(1);
            // Key "0" tells the dialog whether the start time (true) or the stop time is being
            // set.
            args.putBoolean("0", res == R.string.dp_auto_timer_starts_at);
            DialogRow.show(ui, 4, null, args);
        } else if (res == R.string.volume) {
            DialogRow.show(ui, 2, null, null);
        } else if (res == R.string.mi_add_bookmark) {
            // A bookmark is added only while a track is current.
            if (PlaybackEngine.currentTrack != null) StorageAccessPage.addBookmark(ui);
        } else if (res == R.string.export_bookmarks) {
            Credit.openExport(ui);
        } else {
            // Any id not matched above, which in MENU is only mi_exit, closes all activities.
            AppGlobals.finishAll();
        }
    }
}
