/*
 * Builds an activity's main screen and routes the app's UI events. post delivers an event at once
 * on the main thread to every activity's main screen and dialog, or hands it to MessageHandler
 * from other threads. handleEvent acts on the menu, back-seek and cover events, refreshes the
 * display, then passes the event on to the track list, the overlay list and the open page. The
 * constructor also restores the scroll history, the book that was current and an open file
 * browser, and warns once that playback had been stopped. state changes only through showMenu,
 * dismissMenu, open and closePage.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

/**
 * The main screen and the UI's event bus. It shows the menu button, the current book, its track
 * with position and duration, its cover, the play/pause control, the back control while there are
 * seeks to go back through, and the track list; a page or the menu opens over it.
 * States: 0 main, 1 menu open, 2 page open.
 */
public final class UiEvents extends FrameLayout {
    public final MainActivity activity;
    public final TextView titleView;
    public final TextView trackView;
    public final PlayButton playButton;
    public final TextButton menuButton;
    public final TextButton backButton;
    // Tagged with the book whose cover it shows.
    public final ImageView cover;
    public IntRingBuffer history;
    public Parcelable[] paths;
    public PlaylistView overlayList;
    public PlaylistView playlist;
    public View page;
    public boolean fileBrowserOpen;
    public int state;

    public UiEvents(Activity activity, Bundle saved, boolean tablet) {
        super(activity);
        this.activity = (MainActivity) activity;
        setBackgroundColor(Colors.colors[5]);
        // history carries the list's scroll positions between screens; the saved bundle gives its
        // items under "0" and their count under "1".
        history = new IntRingBuffer(16, 64);
        if (saved != null) {
            int[] items = saved.getIntArray("0");
            // The loop stops at the count or when the array is missing, so a bundle without "0"
            // restores nothing.
            for (int i = 0, n = saved.getInt("1"); items != null && i < n; i++) history.push(items[i]);
        }
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(tablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        // 8 dp of padding, converted with the screen density.
        int padding = (int) (LayoutUtils.density * 8);
        info.setPadding(padding, padding, padding, padding);
        menuButton = new TextButton(R.string.menu, info);
        menuButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new BitmapDrawable(getResources(), Colors.verticalDots), null, null, null);
        titleView = new TextView(activity);
        titleView.setTextSize(20);
        titleView.setTextColor(Colors.colors[13]);
        info.addView(titleView);
        trackView = new TextView(activity);
        trackView.setTextColor(Colors.colors[13]);
        info.addView(trackView);
        playButton = new PlayButton(this);
        int size = (int) (LayoutUtils.density * 64);
        cover = new ImageView(activity);
        // A click hands this screen and the cover's bitmap to MessageHandler at once as message 2.
        cover.setOnClickListener(v -> MessageHandler.instance.sendNow(2, 0, 0,
                new Object[] { this, ((BitmapDrawable) cover.getDrawable()).getBitmap() }));
        info.addView(cover, new LinearLayout.LayoutParams(size * 3, size * 3));
        // A screen made after the cover was loaded shows it at once.
        MediaSessionController msc = MediaSessionController.instance;
        if (msc != null && msc.coverBitmaps[3] != null) {
            cover.setImageBitmap(msc.coverBitmaps[3]);
            // The tag is the book that the bitmap belongs to; update shows the cover only while it
            // matches the current book.
            cover.setTag(msc.currentPlaylist);
        }
        info.addView(playButton, new LinearLayout.LayoutParams(size, size));
        backButton = new TextButton(R.string.seek_back, info);
        column.addView(info);
        playlist = new PlaylistView(this);
        // Id 1 lets findViewById find the list in this screen.
        playlist.setId(1);
        column.addView(playlist, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(column);
        // The book that was current when the state was saved comes back, paused at its place.
        String savedBook = Notifier.savedBook;
        // The book is restored only while no engine exists and its folder is still there; clearing
        // savedBook makes a second screen skip this.
        if (savedBook != null && PlaybackEngine.current == null && new File(savedBook).isDirectory()) {
            Notifier.savedBook = null;
            FolderBook book = FolderBook.find(CoverFallback.normalize(savedBook));
            // A book already known by its normalized path is reused; otherwise a new one is made
            // from the folder.
            if (book == null) book = new FolderBook(savedBook);
            book.position = Notifier.savedPosition;
            if (Notifier.savedTrack != null) {
                // The saved file becomes a fresh Episode and is set with its offset before
                // book.open(false), so the book has its place when it opens.
                book.track = new Episode(new File(Notifier.savedTrack));
                book.track.position = Notifier.savedOffset;
            }
            book.open(false);
            // The list is built now that the engine has tracks.
            playlist.rebuild();
        }
        update();
        if (saved != null && saved.getBoolean("6")) {
            // A file browser was open: it comes back at its folder.
            Parcelable[] p = saved.getParcelableArray("2");
            FileBrowser browser = new FileBrowser(this);
            open(browser, false);
            if (p != null && p.length != 0) {
                String path = ((Uri) p[0]).getPath();
                // The saved path is selected as a folder or file entry before the listing is
                // refreshed.
                browser.select(browser.entryFor(path, new File(path).isDirectory()));
                browser.refresh();
            }
        }
        // Playback ran when the process ended: the system stopped it.
        if (Notifier.wasPlaying && !Features.isEnabled(12)) {
            // The flag is cleared first, so the dialog shows only once; with feature 12 enabled no
            // dialog appears.
            Notifier.wasPlaying = false;
            DialogRow.show(this, 5, null, null);
        }
    }

    public static UiEvents hostOf(View view) {
        if (view.getContext() instanceof MainActivity) {
            UiEvents ui = ((MainActivity) view.getContext()).mainScreen;
            if (ui != null) return ui;
        }
        // Falls back to the first activity that has a main screen; null when none is open.
        for (MainActivity a : MainActivity.instances) {
            if (a.mainScreen != null) return a.mainScreen;
        }
        return null;
    }

    /** The release of a key that Log.handleMediaKey acts on. */
    public static boolean isMediaKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Only these keys count, and only on their release.
                return shouldHandle(event);
        }
        return false;
    }
    /**
     * Keys act once per press, on their release as the system's back does; a release that ends a
     * long press the system took (canceled) does not act.
     */
    public static boolean shouldHandle(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
    }

    /** Drops the UI events still queued from other threads. */
    public static void clearPending() {
        MessageHandler.instance.removeMessages(1);
    }

    /**
     * Runs the event at once on the main thread; other threads hand it over through
     * MessageHandler. Every main screen, its lists, its page and the open dialog get it.
     */
    public static void post(int what, Object obj) {
        // Views may be touched only on the main thread, so events from other threads travel there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MessageHandler.sendToHandler(what, obj);
            return;
        }
        // Each activity's main screen gets the event before its dialog does.
        for (MainActivity a : MainActivity.instances) {
            UiEvents ui = a.mainScreen;
            if (ui != null) ui.handleEvent(what, obj);
            DialogRow dh = a.dialogHolder;
            if (dh != null) dh.handleMessage(what, obj);
        }
    }

    public final void handleEvent(int what, Object obj) {
        switch (what) {
            case 25:
                // Event 25 toggles the menu and is not passed on.
                if (playlist.menu == null) playlist.showMenu();
                else playlist.dismissMenu();
                return;
            case 30:
                // The main screen's own buttons; those of a page go to the page.
                if (obj == menuButton) post(25, null);
                if (obj == backButton) {
                    IntRingBuffer seeks = PlaybackEngine.current.seekHistory;
                    // The back control seeks the book to the last recorded place and takes that
                    // place off the history; update hides the control once none is left.
                    PlaybackEngine.current.seekBook(seeks.items[--seeks.size]);
                    update();
                }
                return;
            case 6:
                // Event 6 brings a new cover, and obj is the book it belongs to, which update
                // compares with the current book.
                cover.setImageBitmap(MediaSessionController.instance.coverBitmaps[3]);
                cover.setTag(obj);
                // falls through
            case 10:
            case 13:
            case 15:
            case 39:
                update();
                playButton.invalidate();
                // Position, track and cover events redraw the display and the play control, then
                // go on to the lists and the page like every other event.
                break;
        }
        playlist.handleMessage(what, obj);
        if (overlayList != null) overlayList.handleMessage(what, obj);
        if (page instanceof BaseCustomView) ((BaseCustomView) page).onEvent(what, obj);
    }

    /** Shows the main screen of the view's activity: an open page or menu closes. */
    public static void showMain(View view) {
        UiEvents ui = hostOf(view);
        if (ui == null) return;
        ui.playlist.dismissMenu();
        ui.closePage();
        ui.update();
        // Event 20 makes the list rebuild.
        ui.playlist.handleMessage(20, null);
    }

    public static void updateAll() {
        for (MainActivity a : MainActivity.instances) {
            if (a.mainScreen != null) a.mainScreen.update();
        }
    }

    /**
     * Title, track, position and duration of what is current, or the hint when nothing is; the
     * cover while it is the current book's, the back control while the engine has seeks recorded.
     */
    public final void update() {
        Book book = PlaybackEngine.currentBook;
        Track track = PlaybackEngine.currentTrack;
        PlaybackEngine engine = PlaybackEngine.current;
        // The tag is compared by identity, so the cover of another book stays hidden.
        cover.setVisibility(book != null && cover.getTag() == book ? VISIBLE : GONE);
        backButton.setVisibility(engine != null && engine.seekHistory.size != 0 ? VISIBLE : GONE);
        if (book == null) {
            // When nothing is current, the hint replaces the title and the track line is cleared.
            titleView.setText(R.string.no_book_hint);
            trackView.setText("");
            return;
        }
        titleView.setText(book.name);
        if (track == null) {
            trackView.setText("");
            return;
        }
        TextBuilder tb = TextBuilder.shared;
        tb.append(track.name);
        tb.appendChar('\n');
        // E.g. a track at 65000 ms of 3725000 reads "Name", then a new line, then "1:05 /
        // 1:02:05".
        tb.appendPosition(track.position);
        tb.append(" / ");
        tb.appendDuration(track.duration);
        trackView.setText(tb.build());
    }

    public final void open(View page, boolean replace) {
        // Any open page is removed first, so only one page is ever a child.
        closePage();
        this.page = page;
        // The page covers the main screen and takes the touches on it.
        page.setBackgroundColor(Colors.colors[5]);
        page.setClickable(true);
        addView(page);
        state = 2;
        // fileBrowserOpen records whether the page is a FileBrowser, and closePage clears it.
        fileBrowserOpen = page instanceof FileBrowser;
    }

    public final void closePage() {
        if (page != null) removeView(page);
        page = null;
        // Closing a page always returns to state 0.
        state = 0;
        fileBrowserOpen = false;
    }

    /** Back closes the menu, else the open page; false when neither is open. */
    public boolean handleBack() {
        // The menu goes first because it lies over an open page.
        if (playlist.menu != null) {
            playlist.dismissMenu();
            return true;
        }
        if (page != null) {
            closePage();
            return true;
        }
        return false;
    }
}
