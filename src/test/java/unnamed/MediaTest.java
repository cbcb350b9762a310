/*
 * Robolectric tests that drive the player's service, media session, notification, home-screen
 * widgets and cover art through the entry points the system itself uses. Two shadows keep what the
 * app hands to MediaSession in static fields and pass widget updates on to bound ids, so the tests
 * can read both back. reset clears that shared state before each test. Each test starts the
 * activity with TestApp, builds the MusicService the controller asked for with service(), and
 * calls settle() after each command so the controller's thread has finished before anything is
 * asserted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import mdmt.sabp.free.HeadsetReceiver;
import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.MusicService;
import mdmt.sabp.free.R;
import mdmt.sabp.free.Y;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaSession;

/** Notification, media session, widgets and cover art (issue 6); steering from outside (issue 5 b, c). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaTest.Session.class, MediaTest.Widgets.class})
public class MediaTest {
    // Gives each test a fresh folder for the books and pictures it writes, so no test sees
    // another's files.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps what the app gives its media session (Robolectric's session passes it nowhere). */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Static, so a test reads the last value the app set on any session; reset clears metadata
         * and active before each test.
         */
        static PlaybackState state;
        static MediaMetadata metadata;
        static List<MediaSession.QueueItem> queue;
        static boolean active;
        static MediaSession.Callback callback;

        @Implementation protected void setPlaybackState(PlaybackState s) { state = s; }
        @Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
        @Implementation protected void setQueue(List<MediaSession.QueueItem> q) { queue = q; }
        @Implementation protected void setActive(boolean a) { active = a; }
        /**
         * The handler is dropped: the tests later call the stored callback directly on their own
         * thread.
         */
        @Implementation protected void setCallback(MediaSession.Callback c, Handler h) { callback = c; }
    }

    /** Hands a provider's update to its bound widgets, as the home screen does. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /**
         * Looks up every id bound to this provider and applies the views to each, so
         * getViewFor(id) returns what the app last sent for that provider, while ids bound to
         * other providers keep their views.
         */
        @Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    // Runs before every test, so the property and the cleared statics hold from each test's start.
    @Before
    public void reset() throws InterruptedException {
        // Receivers are checked as Android 14 does (issue 16 d).
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // Controllers of earlier tests may still wait for a service: one is given to them first.
        Robolectric.buildService(MusicService.class).create();
        // The pause gives those waiting threads time to take the service before the reference is
        // cleared.
        Thread.sleep(100);
        // Cleared so that service() and press() act only on the service this test builds, never on
        // the leftover one.
        MusicService.service = null;
        Session.metadata = null;
        Session.active = false;
    }

    /** Runs the main looper until the controller's thread has handled all it was sent. */
    static void settle() throws InterruptedException {
        // quiet counts rounds in a row in which the controller thread is WAITING with an empty
        // queue; any busy round sets it back to 0. Three quiet rounds end the loop, and 200 rounds
        // of at least 20 ms cap it at about 4 s. Example: busy, quiet, quiet, busy, quiet, quiet,
        // quiet ends after round 7.
        MediaSessionController c = MediaSessionController.instance;
        for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
            TestApp.idle(0);
            Thread.sleep(20);
            quiet = c.getState() == Thread.State.WAITING && c.queue.isEmpty() ? quiet + 1 : 0;
        }
    }

    /** Creates the service that the controller started, as the system does. */
    static MusicService service() throws InterruptedException {
        // Polls up to 100 times, 20 ms apart and running the main looper each time, until the app
        // has asked to start a service.
        Intent started = null;
        for (int i = 0; started == null && i < 100; i++) {
            TestApp.idle(0);
            Thread.sleep(20);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // create() runs the service's onCreate with the intent the app sent; settle then lets the
        // controller react before the caller asserts.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().get();
        settle();
        return service;
    }

    /** A button's intent: Robolectric keeps one Intent for all, so its extra is set again from the request code. */
    static void press(PendingIntent button) throws InterruptedException {
        // Copying the saved intent leaves the shared one unchanged; the request code goes in as
        // extra "0", and onStartCommand is called directly with start id 1.
        Intent intent = new Intent(shadowOf(button).getSavedIntent()).putExtra("0", shadowOf(button).getRequestCode());
        MusicService.service.onStartCommand(intent, 0, 1);
        settle();
    }

    // Walks the tree depth-first in child order, adding each TextView's text followed by '|';
    // views that are neither text nor group add nothing. A group holding "Book" and "01.wav" gives
    // "Book|01.wav|", so a whole layout can be compared as one string.
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    // Needs Session.queue to be set already, which happens only when the app calls setQueue.
    static String queue() {
        StringBuilder s = new StringBuilder();
        for (MediaSession.QueueItem q : Session.queue) s.append(q.getDescription().getTitle()).append('|');
        return s.toString();
    }

    static File book(File root, String picture) throws Exception {
        // Each number after the name is one track's length in seconds, as the 10000 ms duration
        // and the 20000 ms total asserted elsewhere show.
        File dir = TestApp.book(root, "Book", 10, 10);
        // A 40x20 picture: its 40 px width is what the full-size cover is checked against.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, picture));
        return dir;
    }

    @Test
    public void playingBookKeepsNotificationSessionAndCover() throws Exception {
        File dir = book(tmp.getRoot(), "Folder.png");
        MainActivity m;
        MusicService service;
        synchronized (DurationCache.entries) { // the durations are found after the track was opened
            m = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
            service = service();
        }
        // The notification the service last put in the foreground; its title and text are the
        // track and the book.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("01.wav", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Book", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        StringBuilder actions = new StringBuilder();
        for (Notification.Action a : n.actions) actions.append(a.title).append('|');
        // Five actions in this order; the third (index 2), start/pause, is the one pressed below.
        assertEquals("\u221230|\u221210|Start / pause|+10|+30|", actions.toString());

        assertEquals(PlaybackState.STATE_PLAYING, Session.state.getState());
        assertEquals("01", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // Waits, since the duration reaches the metadata only after the track was opened; 10000 ms
        // is the first track's 10 s.
        TestApp.await(() -> Session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION) == 10000);
        // Two entries, one per track, because no bookmark exists yet.
        assertEquals(2, Session.queue.size());
        assertTrue(Session.active);

        // The folder's picture: full size (it fits the screen) and the three thumbnails.
        Bitmap[] covers = MediaSessionController.instance.coverBitmaps;
        // covers[1] is expected at 100 dp turned into pixels (100 px at density 1), while
        // covers[3] keeps the picture's own 40 px.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(40, covers[3].getWidth());
        assertEquals((int) (100 * density), covers[1].getWidth());
        // The main screen shows it; a tap opens it in the image viewer, and back closes that.
        UiEvents ui = m.mainScreen;
        assertTrue(ui.cover.isShown());
        ui.cover.performClick();
        TestApp.idle(0);
        assertEquals(covers[3], ((ImageViewerPage) ui.page).bitmap);
        m.onBackPressed();
        assertNull(ui.page);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The metadata's art URI points into the app's own content provider; reading it must give
        // exactly as many bytes as the picture file holds.
        Uri art = Uri.parse(Session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        try (InputStream in = resolver.openInputStream(art)) {
            assertEquals(new File(dir, "Folder.png").length(), in.readAllBytes().length);
        }
        // Nothing but the cover is served.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://mdmt.sabp.free.FP" + dir + "/01.wav")));

        // Paused from the notification: detached, still shown.
        press(n.actions[2].actionIntent);
        // Pausing stops foreground status but leaves notification 1 posted, and the session
        // reports paused.
        assertFalse(PlaybackEngine.playing);
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(PlaybackState.STATE_PAUSED, Session.state.getState());

        // Closed: removed, and the session goes inactive.
        press(MediaSessionController.instance.widgetIntents[9]);
        // The close button is widgetIntents[9]; pressing it removes notification 1 and sets the
        // session inactive.
        assertNull(shadowOf(nm).getNotification(1));
        assertFalse(Session.active);
    }

    @Test
    public void widgetsShowEmptyLayoutThenBook() throws Exception {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        Application app = RuntimeEnvironment.getApplication();
        Widgets widgets = (Widgets) shadowOf(AppWidgetManager.getInstance(app));
        // Id 1 is bound to HeadsetReceiver and id 2 to Y; one update broadcast is enough to fill
        // both.
        widgets.bindAppWidgetId(1, new ComponentName(app, HeadsetReceiver.class));
        widgets.bindAppWidgetId(2, new ComponentName(app, Y.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(
                new ComponentName(app, Y.class)));
        settle();
        // With no book, both layouts show nothing but the app's name.
        assertEquals("Audiobook Player|", texts(widgets.getViewFor(1)));
        assertEquals("Audiobook Player|", texts(widgets.getViewFor(2)));

        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book(tmp.getRoot(), "Cover.png"))));
        service();
        // The two layouts differ: id 1 shows −30, book and track; id 2 shows book, track, −30 and
        // +30, plus a visible cover.
        assertEquals("\u221230|Book|01.wav|", texts(widgets.getViewFor(1)));
        assertEquals("Book|01.wav|\u221230|+30|", texts(widgets.getViewFor(2)));
        assertEquals(View.VISIBLE, widgets.getViewFor(2).findViewById(R.id.cover).getVisibility());
        // A book without a current track shows the empty widgets (issue 22, 2).
        PlaybackEngine.currentBook.track = null;
        // Clearing the track alone changes nothing on screen; the dispatch makes the controller
        // redraw the widgets from the changed state.
        MediaSessionController.dispatch(0, false);
        settle();
        assertEquals("Audiobook Player|", texts(widgets.getViewFor(1)));
        assertEquals("Audiobook Player|", texts(widgets.getViewFor(2)));
    }

    /**
     * A media key as the system hands it to the media-button receiver (Robolectric would give an
     * explicit broadcast to the registered headset receiver too).
     */
    static void key(int action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // onReceive is called directly, so only this receiver sees the key.
        new HeadsetReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void mediaKeysFocusSessionAndButtonsSteerPlayback() throws Exception {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(TestApp.book(tmp.getRoot(), "Book", 10, 10))));
        service();
        key(KeyEvent.ACTION_DOWN); // a key acts on its release only
        assertTrue(PlaybackEngine.playing);
        // The release toggles playing off and leaves playState at 5, unlike the 6 a transient
        // focus loss leaves below.
        key(KeyEvent.ACTION_UP);
        assertFalse(PlaybackEngine.playing);
        assertEquals(5, PlaybackEngine.playState);

        Session.callback.onPlay();
        assertTrue(PlaybackEngine.playing);
        // settle lets the focus request made by onPlay reach the AudioManager before its listener
        // is read.
        settle();
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlaybackEngine.playing);
        assertEquals(6, PlaybackEngine.playState);
        // Regaining focus resumes only because the pause came from the transient loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlaybackEngine.playing);

        // The 4x2 widget's +30 passes the end of the 10 s track: the next one plays.
        press(MediaSessionController.instance.widgetIntents[7]);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        Session.callback.onSkipToQueueItem(0x8000000000000000L);
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);

        // The session's bookmark action, then the bookmark button code finds it: the screens get it (event 2).
        Session.callback.onCustomAction("1", null);
        Credit bookmark = PlaybackEngine.currentTrack.bookmarks[0];
        PlaybackEngine.current.handleAction(8181);
        // hasMessages(1, bookmark) matches only messages whose object is that very bookmark;
        // polled up to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && !MessageHandler.instance.hasMessages(1, bookmark); i++) Thread.sleep(20);
        assertTrue(MessageHandler.instance.hasMessages(1, bookmark));

        // Bookmarks made, renamed and removed show in the session's queue; an item seeks there.
        settle();
        // Bookmarks are listed after their track as an em dash and time; renaming to Storm appends
        // the name, and a new one at 5000 ms shows as 0:05.
        assertEquals("01|\u2014 0:00|02|", queue());
        BookmarksTest.rowOf(a.mainScreen.playlist, bookmark).performClick();
        BookmarksTest.answer(a.dialogHolder, "Storm", 0);
        PlaybackEngine.current.seekTrack(5000);
        a.mainScreen.playlist.runMenuItem(R.string.mi_add_bookmark);
        settle();
        assertEquals("01|\u2014 0:00 Storm|\u2014 0:05|02|", queue());
        BookmarksTest.answer(a.dialogHolder, "", 1);
        settle();
        // The answer with index 1 and an empty name removes the 0:05 bookmark from the queue.
        assertEquals("01|\u2014 0:00 Storm|02|", queue());
        // Queue item 1 is the Storm bookmark at 0:00, so skipping to it sets the book position to
        // 0.
        Session.callback.onSkipToQueueItem(Session.queue.get(1).getQueueId());
        assertEquals(0, PlaybackEngine.currentBook.position);

        // The auto-timer's pause is reported.
        Log.pauseTime = 1;
        // With pauseTime set, message 22 sent now pauses playback and logs a line starting
        // "auto-timer pause:" followed by the book's name under Log.TAG.
        MessageHandler.instance.sendNow(22, 0, 0, null);
        TestApp.idle(0);
        assertFalse(PlaybackEngine.playing);
        assertTrue(ShadowLog.getLogsForTag(Log.TAG).stream().anyMatch(l -> l.msg.startsWith("auto-timer pause: Book")));
        // Playing from media id "0" resumes the paused book.
        Session.callback.onPlayFromMediaId("0", null);
        assertTrue(PlaybackEngine.playing);
    }

    @Test
    public void registeredBroadcastsSteerRecordAndSave() throws Exception {
        // One 10 s track, enough for a service to be started and paused.
        TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(TestApp.book(tmp.getRoot(), "Book", 10))));
        service();
        Application app = RuntimeEnvironment.getApplication();
        // A pause key sent with the app's own action string pauses playback, just as a media key
        // does.
        app.sendBroadcast(new Intent("mdmt.sabp.0").putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        TestApp.idle(0);
        assertFalse(PlaybackEngine.playing);
        TestApp.idle(2000); // the clock starts near 0; the time is kept in seconds
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApp.idle(0);
        // Positive only because the clock was moved 2 s forward, since the time is kept in whole
        // seconds.
        assertTrue(ScreenOffReceiver.instance.screenOffTime > 0);
        StorageRoot.roots = new StorageRoot[0];
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(tmp.getRoot())));
        TestApp.idle(0);
        // roots was set to an empty array first, so null proves that the unmount broadcast cleared
        // it.
        assertNull(StorageRoot.roots); // listed again when next needed
        File state = Notifier.instance.files[1];
        state.delete();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        TestApp.idle(0);
        // The state file is deleted first, so its existence after the shutdown broadcast shows it
        // was written again; polled for up to about 1 s.
        for (int i = 0; i < 50 && !state.exists(); i++) Thread.sleep(20);
        assertTrue(state.exists());
    }

    @Test
    public void folderPictureIsNamedCoverOrFolderElseFirstPicture() throws Exception {
        File dir = tmp.newFolder("b");
        BitmapCache buffer = new BitmapCache(16, 0);
        new File(dir, "a.jpg").createNewFile(); // not a picture inside
        // An empty file named .jpg cannot be read as a picture, so no cover is found.
        assertNull(CoverLoader.find(buffer, dir.getPath()));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
        // With no file named cover or folder, the first real picture is taken.
        assertEquals(dir + "/b.png", CoverLoader.find(buffer, dir.getPath()).source.path);
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "Folder.JPG"));
        // Folder.JPG wins over b.png by its name, even with the extension in capitals.
        assertEquals(dir + "/Folder.JPG", CoverFallback.resolve(dir.getPath(), null, null, buffer).source.path);
    }

    @Test
    public void timerTimeLeftCountsWhilePlayingOnly() {
        Log.timerLeft = 0;
        // No timer set: the result is −1.
        assertEquals(-1, Log.timeLeftAt(5000));
        Log.timerLeft = 60000;
        Log.timerDeadline = 70000;
        PlaybackEngine.playing = true;
        // While playing, the time left is the deadline minus now: 70000 − 50000 = 20000; past the
        // deadline (80000) it is 0, never negative.
        assertEquals(20000, Log.timeLeftAt(50000));
        assertEquals(0, Log.timeLeftAt(80000));
        PlaybackEngine.playing = false;
        // While paused, the stored 60000 is returned unchanged, whatever the time.
        assertEquals(60000, Log.timeLeftAt(50000));
        // Set back to 0 so later tests find no timer running.
        Log.timerLeft = 0;
    }
}
