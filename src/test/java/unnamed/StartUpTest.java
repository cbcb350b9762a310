/*
 * Robolectric tests of what MainActivity shows at start-up depending on permissions, installed
 * packages and the device's ABI, and of the keys, saved state, recreation, night mode and headset
 * events that follow. TestApp.device prepares the device with or without permissions, and
 * TestApp.start builds the activity with an intent. Several tests change static settings or
 * features and set them back at the end, so later tests start from the defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start-up and its screens (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainScreenShowsHintAndMenuOpensAndCloses() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        UiEvents ui = a.mainScreen;
        assertNotNull(ui);
        assertEquals(a.getString(R.string.no_book_hint), ui.titleView.getText().toString());
        // A menu key release opens the playlist menu, and back closes it again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(ui.playlist.menu);
        a.onBackPressed();
        assertNull(ui.playlist.menu);
        ui.menuButton.performClick(); // the dots open it as the menu key does
        assertNotNull(ui.playlist.menu);
    }

    @Test
    public void permissionScreenAsksOnceAndShowsSettingsButtonOnDenial() {
        // A device without the permissions, so the permission screen is shown instead of the main
        // screen.
        TestApp.device(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(a.contentView instanceof FlagStore);
        FlagStore flags = a.flagStore;
        // The permission was asked for once at creation, and requested records that.
        assertTrue(flags.requested);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // A denial shows a toast and adds a button that opens this app's details in the system
        // settings.
        a.onRequestPermissionsResult(0, new String[] { "x" }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(a.getString(R.string.t_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNotNull(flags.settingsButton);
        flags.settingsButton.performClick();
        Intent settings = shadowOf((Application) a.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Granted in the settings: coming back checks again and goes on as a grant does (issue 18 d).
        TestApp.grant(a.getApplication());
        // Returning to the activity checks the permission again, so launchMode reaches 1 without
        // any result call.
        c.pause().stop().start();
        assertEquals(1, MainActivity.launchMode);
        // Granted: the battery exemption is asked for, and with it the main screen follows.
        a.onRequestPermissionsResult(0, new String[] { "x" }, new int[] { PackageManager.PERMISSION_GRANTED });
        // A later grant result leaves launchMode at 1.
        assertEquals(1, MainActivity.launchMode);
    }

    @Test
    public void fullVersionInstalledShowsMessageScreen() {
        Application app = TestApp.device(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "mdmt.sabp";
        // A package named "mdmt.sabp" on the device makes the activity show only the
        // full_version_installed message.
        shadowOf(app.getPackageManager()).installPackage(info);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.full_version_installed), ((TextView) a.contentView).getText().toString());
        // No app store on the device: the toast says so.
        AppGlobals.openMarketPage("mdmt.sabp");
        assertEquals(a.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        // Removed again at the end of the test.
        shadowOf(app.getPackageManager()).removePackage("mdmt.sabp");
    }

    @Test
    public void otherAbiShowsIncompatibleMessage() {
        TestApp.reset();
        // The device reports only x86_64, so the message names both the needed armv8 and the ABI
        // found.
        org.robolectric.util.ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "x86_64" });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = ((TextView) a.contentView).getText().toString();
        assertTrue(text, text.contains("armv8") && text.contains("x86_64"));
    }

    @Test
    public void recreationKeepsListStateAndOpenDialog() {
        TestApp.device(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        FileBrowser browser = (FileBrowser) Screens.open(1, a.mainScreen, false);
        browser.select(browser.entryFor(tmp.getRoot().getPath(), true));
        // Dialog 2 is opened over the browser so that both are in the saved state.
        DialogRow.show(a.mainScreen, 2, null, null);
        Bundle state = new Bundle();
        c.saveInstanceState(state).pause().stop().destroy();
        // A new activity built from the same bundle restores dialog 2 and the browser's folder.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(2, b.dialogHolder.id);
        assertEquals(tmp.getRoot().getPath(), ((FileBrowser) b.mainScreen.page).dir);
    }

    @Test
    public void settingsAreWrittenAndReadBackAtStart() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        // Values set before a new Notifier is built must still be there after it reads the
        // settings.
        NativeTable.values[13] = 45;
        Features.setEnabled(15, true);
        new Notifier(a.getApplication());
        assertEquals(45, NativeTable.values[13]);
        assertTrue(Features.isEnabled(15));
        Features.setEnabled(15, false);
        assertFalse(Features.isEnabled(15));
    }

    @Test
    public void keysSteerPlaybackAndTrimMemoryFreesTheEngine() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Keys", 5);
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
        PlaybackEngine engine = PlaybackEngine.current;
        assertTrue(PlaybackEngine.playing);
        // A space key release pauses playback.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertFalse(PlaybackEngine.playing);
        // A tap on the play/pause control plays again.
        PlayButton button = a.mainScreen.playButton;
        // Without a layout the button has no size, so the touch at (10,10) would miss; 64x64
        // contains it.
        button.layout(0, 0, 64, 64);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(PlaybackEngine.playing);
        engine.pause(1);
        Log.keyUnhandled = false;
        // A key the app does not handle sets keyUnhandled.
        Log.handleKey(KeyEvent.KEYCODE_A);
        assertTrue(Log.keyUnhandled);
        engine.play();
        assertTrue(engine.nativeContext != 0);
        // 80 is ComponentCallbacks2.TRIM_MEMORY_COMPLETE; the native context, non-zero while
        // playing, goes back to 0.
        new AppGlobals().onTrimMemory(80);
        assertEquals(0, engine.nativeContext);
    }

    @Test
    public void stateIsSavedAndTheBookComesBackAtStart() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Saved", 10, 10);
        String second = new File(dir, "02.wav").getPath();
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
        // Choosing the second track in the list while paused selects it; play opens its file.
        PlaybackEngine.current.pause(1);
        // While paused, a tap on the second row only selects 02.wav; the file is opened by play.
        a.mainScreen.playlist.rows.getChildAt(1).performClick();
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        PlaybackEngine.current.play();
        assertEquals(second, PlaybackEngine.current.path);
        // Issue 15: the place, the durations, a named bookmark and the preamp come back.
        PlaybackEngine.current.seekTrack(8000);
        a.mainScreen.playlist.runMenuItem(R.string.mi_add_bookmark);
        BookmarksTest.answer(a.dialogHolder, "Storm", 0);
        DialogRow.show(a.mainScreen, 2, null, null);
        // Dialog 2 holds the volume panel; the preamp is set to 23, and a touch with action 1
        // (ACTION_UP) ends the gesture.
        SliderView preamp = ((VolumePanel) a.dialogHolder.page).preampSlider;
        preamp.setValue(23, true);
        preamp.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 0, 0, 0));
        TestApp.await(() -> PlaybackEngine.currentBook.duration == 20000);
        TestApp.idle(300);
        AppGlobals.finishAll();
        // The position is read after finishAll, so it is the one the restarted app must restore.
        int at = PlaybackEngine.currentTrack.position;
        assertTrue(a.isFinishing());
        TestApp.reset();
        // Cleared with the rest so the settings must come back from what was saved, not from
        // memory.
        NativeTable.values = null;
        MainActivity b = TestApp.start(new Intent(Intent.ACTION_MAIN));
        // The app was playing when it finished, yet the restart comes back paused.
        assertFalse(Notifier.wasPlaying);
        assertEquals("Saved", b.mainScreen.titleView.getText().toString());
        assertFalse(PlaybackEngine.playing);
        Track t = PlaybackEngine.currentTrack;
        assertEquals("02.wav", t.name);
        assertEquals(at, t.position);
        assertEquals(1, t.kind);
        assertEquals("0:08 Storm", t.credits[0].text);
        assertNotNull(BookmarksTest.rowOf(b.mainScreen.playlist, t.bookmarks[0]));
        // The preamp's 23 returns in settings slot 32.
        assertEquals(23, NativeTable.values[32]);
        PlaybackEngine.current.play();
        assertEquals(second, PlaybackEngine.current.path);
    }

    @Test
    public void nightModeTurnsOnTheNightColours() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        // The day theme is the default.
        assertEquals(R.style.theme, a.getThemeResId());
        Features.setEnabled(0, true);
        // A screen made in night mode takes the night theme (issue 22, 1).
        MainActivity b = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(R.style.theme_night, b.getThemeResId());
        android.content.res.Configuration c = new android.content.res.Configuration();
        c.uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES;
        new AppGlobals().onConfigurationChanged(c);
        // A night configuration sets colour slot 5 to 0xFF121212.
        assertEquals(0xFF121212, Colors.colors[5]);
        Features.setEnabled(0, false);
    }

    @Test
    public void headsetUnplugPausesPlugResumesAndSearchPlays() throws Exception {
        // One 60 s track, so playback does not end during the test.
        File dir = TestApp.book(tmp.getRoot(), "Head", 60);
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
        mdmt.sabp.free.HeadsetReceiver r = new mdmt.sabp.free.HeadsetReceiver();
        Features.setEnabled(5, true);
        r.handleIntent(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        r.handleIntent(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // With feature 5 on and a headset plugged in, becoming noisy pauses with reason 2, which a
        // new plug event resumes.
        assertTrue(PlaybackEngine.isPausedWith(2));
        r.handleIntent(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(PlaybackEngine.playing);
        r.handleIntent(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        r.handleIntent(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // After an unplug, becoming noisy pauses with reason 4 instead.
        assertTrue(PlaybackEngine.isPausedWith(4));
        Features.setEnabled(5, false);
        // The search intent starts playback again once the feature is off.
        a.onNewIntent(new Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH));
        assertTrue(PlaybackEngine.playing);
    }
}
