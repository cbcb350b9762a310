/*
 * Checks the sleep timer and the auto-timer by driving the app through its menus and dialogs, then
 * advancing Robolectric's clock with TestApp.idle. play builds a book of two tracks and opens its
 * first file. menu, keys and apply act on the duration and time-of-day pickers as a user would.
 * The tests read the outcome from the NativeTable.values slots, Log's timer fields and
 * PlaybackEngine's statics, and clear resets the Log fields that TestApp.reset leaves alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.Calendar;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The sleep timer and the auto-timer (issue 7), on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * A fresh folder per test holds the generated WAV books.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clear() {
        Log.timerNotice = false;
        Log.pauseTime = 0;
        Log.scheduleTime = 0;
    }

    /** A book of two 100 s tracks, playing from its start. */
    MainActivity play() throws Exception {
        // Each track is read back as 100000 ms, which extendedTimerRunsToTheEndOfThatTrack relies
        // on.
        File dir = TestApp.book(tmp.getRoot(), "Book", 100, 100);
        // The ACTION_VIEW intent points at 01.wav, the book's first track.
        return TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "01.wav"))));
    }

    /** The main menu's entry, as the user picks it; returns the dialog it opens. */
    static DialogRow menu(MainActivity a, int entry) {
        // Runs the entry by its string id and returns whatever dialog the activity holds
        // afterwards.
        a.mainScreen.playlist.runMenuItem(entry);
        return a.dialogHolder;
    }

    /**
     * For each id in turn, clicks every digit button of the picker with that id; an id that
     * matches no button clicks nothing.
     */
    static void keys(DialogRow d, int... ids) {
        for (int id : ids)
            for (TextButton b : ((DurationPicker) d.page).digitButtons)
                if (b.getId() == id) b.performClick();
    }

    static void apply(DialogRow d) {
        // The first child of the button row is taken as the apply button.
        d.buttons.getChildAt(0).performClick();
    }

    /**
     * Minutes since local midnight on Robolectric's clock, the unit of slots 14 and 15; 13:05
     * gives 13 * 60 + 5 = 785.
     */
    static int minuteNow() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void sleepTimerCountsWhilePlayingAndPausesAtItsEnd() throws Exception {
        MainActivity a = play();
        DialogRow d = menu(a, R.string.duration);
        keys(d, 3, 11, 2); // 3, delete, 2
        apply(d);
        assertFalse(d.isShowing());
        // What is left after the delete is 2 minutes: slot 33 holds 2 and 2 * 60000 = 120000 ms
        // remain.
        assertEquals(2, NativeTable.values[33]);
        assertEquals(120000, Log.timeLeftNow());
        // Each minute a tick hands the time left to the notification.
        TestApp.idle(60000);
        // The tick comes after the clock moves a minute; the loop allows about 3 s of real time
        // for the controller to show 60000.
        for (int i = 0; i < 50 && MediaSessionController.instance.sleepTimerMs != 60000; i++) {
            Thread.sleep(60);
            TestApp.idle(0);
        }
        assertEquals(60000, MediaSessionController.instance.sleepTimerMs);
        // Paused, it keeps what was left; playing again counts it down.
        PlaybackEngine.current.pause(1);
        // Five paused minutes take nothing off the timer.
        TestApp.idle(300000);
        assertEquals(60000, Log.timeLeftNow());
        PlaybackEngine.current.play();
        // One ms before the end it must still play, and the last ms must pause it with play state
        // 25 and -1 left.
        TestApp.idle(Log.timeLeftNow() - 1);
        assertTrue(PlaybackEngine.playing);
        TestApp.idle(1);
        assertFalse(PlaybackEngine.playing);
        assertEquals(25, PlaybackEngine.playState);
        assertEquals(-1, Log.timeLeftNow());
        TestApp.idle(60000);
        // A minute after the timer ended, no message with what 11 may still be queued.
        assertFalse(MessageHandler.instance.hasMessages(11));
    }

    @Test
    public void timerLengthIsCheckedSavedAndReadBack() {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        apply(menu(a, R.string.mi_timer_length));
        // Applying the picker with no digits gives the invalid-value toast and leaves slot 13 at
        // 30.
        assertEquals(a.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals(30, NativeTable.values[13]);
        DialogRow d = menu(a, R.string.mi_timer_length);
        keys(d, 4, 5);
        ((DurationPicker) d.page).extendOption.checkBox.setChecked(true);
        apply(d);
        assertEquals(45 | 0x400, NativeTable.values[13]);
        // A new Notifier must keep the stored length and must not start a timer, so timerLeft
        // stays 0.
        new Notifier(RuntimeEnvironment.getApplication());
        assertEquals(45 | 0x400, NativeTable.values[13]);
        assertEquals(0, Log.timerLeft);
    }

    @Test
    public void autoTimerPausesOneTimerLengthAfterItsStart() throws Exception {
        MainActivity a = play();
        // The start is the next minute, wrapped at 1440, so it lies under a minute ahead; the stop
        // is set two minutes after it.
        int start = (minuteNow() + 1) % 1440;
        for (int i = 0; i < 2; i++) {
            DialogRow d = menu(a, i == 0 ? R.string.dp_auto_timer_starts_at : R.string.dp_auto_timer_stops_at);
            TimeOfDayPicker p = (TimeOfDayPicker) d.page;
            int time = (start + 2 * i) % 1440;
            p.hoursPicker.setValue(time / 60, true);
            p.minutesPicker.setValue(time % 60, true);
            apply(d);
        }
        assertEquals(start, NativeTable.values[14]);
        // A one-minute timer length makes the pause fall one minute after the start.
        NativeTable.values[13] = 1;
        // As a change of the times sends it.
        MessageHandler.instance.sendNow(24, Log.isScheduleRunning() ? 1 : 0, 0, null);
        TestApp.idle(0);
        // The start is still ahead, so no pause is due yet, and scheduleTime holds the start on
        // the wall clock, 0 to 60 s away.
        assertEquals(0, Log.pauseTime);
        long startTime = Log.scheduleTime;
        long toStart = startTime - ShadowSystem.currentTimeMillis();
        assertTrue(toStart > 0 && toStart <= 60000);
        TestApp.idle(toStart);
        // pauseTime is on the uptime clock, so the wait is measured against
        // SystemClock.uptimeMillis and stops 1 ms short.
        TestApp.idle(Log.pauseTime - android.os.SystemClock.uptimeMillis() - 1);
        assertTrue(PlaybackEngine.playing);
        TestApp.idle(1);
        assertFalse(PlaybackEngine.playing);
        assertEquals(25, PlaybackEngine.playState);
        // At its stop the window closes, and the next day's start is armed.
        TestApp.idle(60000);
        assertEquals(0, Log.pauseTime);
        // The next start is the same minute a day later, 86400000 ms on.
        assertEquals(startTime + 86400000, Log.scheduleTime);
    }

    @Test
    public void extendedTimerRunsToTheEndOfThatTrack() throws Exception {
        play();
        // 10.5 s in, so about 89.5 s of the 100 s track remain.
        TestApp.idle(10500);
        // With 0x400 the one-minute timer is stretched to the end of the track, about 89500 ms
        // rather than 60000.
        Log.startTimer(1 | 0x400);
        int left = Log.timeLeftNow();
        int toTrackEnd = 100000 - PlaybackEngine.currentBook.position;
        // The 1 s margin allows the reported position to lag the player's clock.
        assertTrue(left <= toTrackEnd && left > toTrackEnd - 1000);
        TestApp.idle(left);
        assertFalse(PlaybackEngine.playing);
        // Playback stops still on 01.wav and does not move on to 02.wav.
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);
    }

    @Test
    public void scheduleWindowRunsThroughMidnightAndEqualTimesAreOff() {
        TestApp.start(new Intent(Intent.ACTION_MAIN));
        int m = minuteNow();
        // (m + 1439) % 1440 is m - 1 wrapped, 1439 at midnight, so the window may cross midnight;
        // with the stop at now, the window is already over.
        NativeTable.values[14] = (m + 1439) % 1440;
        NativeTable.values[15] = m;
        assertFalse(Log.isScheduleRunning());
        // Moving the stop a minute past now puts now inside the window.
        NativeTable.values[15] = (m + 1) % 1440;
        assertTrue(Log.isScheduleRunning());
        // Equal start and stop turn the auto-timer off: scheduleTime becomes 0 and no message with
        // what 25 stays queued.
        NativeTable.values[15] = NativeTable.values[14];
        Log.updateSchedule();
        assertEquals(0, Log.scheduleTime);
        assertFalse(MessageHandler.instance.hasMessages(25));
    }
}
