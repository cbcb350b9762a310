/*
 * Tests dialogs shown through DialogRow on a MainActivity built by Robolectric. They cover the
 * volume panel, the time-of-day picker across recreation, the notice after process death, dialogs
 * and the image viewer driven by messages, the copy dialog after recreation, and the write-access
 * prompt for a removable volume. Each test starts from an openCount of 0 on a device set up by
 * TestApp.device(true). It reads the showing dialog from the activity's dialogHolder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

import mdmt.sabp.free.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Dialogs and pages (issue 9) and the write-access dialog 12 (issue 10 a). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // The counter is static and outlives each activity, so it is reset before every test.
        DialogRow.openCount = 0;
        app = TestApp.device(true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    void idle() {
        // Runs the queued main-looper work, so anything sent through MessageHandler has opened its
        // page before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeButtonsStepVolumeThenPreamp() {
        AudioManager am = app.getSystemService(AudioManager.class);
        int max = am.getStreamMaxVolume(3);
        // Stream 3 is the music stream. Starting one step below the maximum lets the first + click
        // reach the top.
        am.setStreamVolume(3, max - 1, 0);
        NativeTable.values[32] = 0;
        DialogRow.show(activity.mainScreen, 2, null, null);
        DialogRow d = activity.dialogHolder;
        assertTrue(d.isShowing());
        assertEquals(1, DialogRow.openCount);
        VolumePanel p = (VolumePanel) d.page;
        p.plusButton.performClick();
        assertEquals(max, am.getStreamVolume(3));
        // At the top the preamp goes on up, and − takes it down before the volume.
        p.plusButton.performClick();
        p.plusButton.performClick();
        assertEquals(2, NativeTable.values[32]);
        p.minusButton.performClick();
        assertEquals(1, NativeTable.values[32]);
        p.valueLabel.performClick();
        assertEquals(0, NativeTable.values[32]);
        p.minusButton.performClick();
        assertEquals(max - 1, am.getStreamVolume(3));
        // Back in front (event 24) the slider shows a volume changed meanwhile.
        am.setStreamVolume(3, 2, 0);
        // A full pause-to-resume cycle brings the activity back to the front, where the slider
        // reads the volume again.
        controller.pause().stop().start().resume();
        assertEquals(2, p.volumeSlider.value);
    }

    @Test
    public void timeDialogKeepsStateAcrossRecreationAndApplies() {
        // 450 minutes is 7:30; the header pads the hour with a figure space. Setting the hour to 8
        // gives 8 × 60 + 30 = 510.
        NativeTable.values[14] = 450;
        Bundle args = new Bundle();
        args.putBoolean("0", true);
        DialogRow.show(activity.mainScreen, 4, null, args);
        // After recreation, dialog 4 is shown again with its state and openCount is still 1, not
        // counted twice.
        controller.recreate();
        activity = controller.get();
        DialogRow d = activity.dialogHolder;
        assertEquals(4, d.id);
        assertEquals(1, DialogRow.openCount);
        TimeOfDayPicker p = (TimeOfDayPicker) d.page;
        assertEquals("\u20077:30", p.headerView.getText().toString());
        p.hoursPicker.setValue(8, true);
        d.buttons.getChildAt(0).performClick();
        assertEquals(510, NativeTable.values[14]);
        assertFalse(d.isShowing());
        assertNull(activity.dialogHolder);
        assertEquals(0, DialogRow.openCount);
    }

    @Test
    public void processDeathNoticeOpensSettingsAndCanBeTurnedOff() {
        Features.setEnabled(12, false);
        // With feature 12 off, a set wasPlaying makes the next activity open the process-death
        // notice.
        Notifier.wasPlaying = true;
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ProcessDeathPage p = (ProcessDeathPage) activity.dialogHolder.page;
        p.actionButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        p.dontShowAgainRow.checkBox.performClick();
        // Ticking "don't show again" turns feature 12 on, so the next activity shows no dialog
        // even with wasPlaying set.
        assertTrue(Features.isEnabled(12));
        activity.dialogHolder.cancel();
        Notifier.wasPlaying = true;
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(activity.dialogHolder);
    }

    @Test
    public void message16ShowsTheCacheEntryDialog() {
        CacheEntry e = new CacheEntry();
        // The entry's key becomes the dialog's message text.
        e.key = "Cache note";
        e.value = activity.mainScreen;
        MessageHandler.instance.sendNow(16, 0, 0, e);
        idle();
        CacheDialog p = (CacheDialog) activity.dialogHolder.page;
        assertEquals("Cache note", p.message.getText().toString());
    }

    @Test
    public void message2OpensTheImageViewerOrGivesTheToast() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Message 2 carries the screen and a bitmap. A null bitmap gives the viewer-error toast
        // instead of a page.
        MessageHandler.instance.sendNow(2, 0, 0, new Object[] {activity.mainScreen, b});
        idle();
        ImageViewerPage page = findViewer(activity.mainScreen);
        assertEquals(b, page.bitmap);
        // Back closes the viewer page.
        activity.onBackPressed();
        assertNull(findViewer(activity.mainScreen));
        MessageHandler.instance.sendNow(2, 0, 0, new Object[] {activity.mainScreen, null});
        idle();
        assertEquals(app.getString(mdmt.sabp.free.R.string.toast_img_viewer_error), ShadowToast.getTextOfLatestToast());
    }

    static ImageViewerPage findViewer(android.view.View v) {
        // Depth-first search that returns the first viewer found, or null.
        if (v instanceof ImageViewerPage) return (ImageViewerPage) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageViewerPage p = findViewer(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Dialog 15 shown again after a recreation: a copy that ended meanwhile leaves no dialog (issue 18 c). */
    @Test
    public void copyEndedBeforeItsDialogShowsLeavesNoDialog() throws Exception {
        Bundle args = new Bundle();
        args.putParcelable("0", Uri.fromFile(new File(TestApp.book(app.getCacheDir(), "c", 1), "01.wav")));
        args.putString("1", new File(app.getCacheDir(), "c.wav").getPath());
        args.putInt("3", -1);
        DialogRow.show(activity.mainScreen, 15, null, args);
        Thread copy = DownloadView.pendingDownload;
        // Joins the copy thread so the copy has ended before the recreation. The restored dialog
        // then finds nothing pending, shows nothing and opens the copied track.
        if (copy != null) copy.join();
        controller.recreate();
        assertNull(controller.get().dialogHolder);
        assertEquals("c.wav", PlaybackEngine.currentTrack.name);
    }

    @Test
    public void writeAccessDialogAsksForTheVolumeAndKeepsTheGrant() {
        File root = new File(app.getCacheDir(), "sd");
        root.mkdirs();
        StorageManager sm = app.getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", root, "SD card",
                Process.myUserHandle(), "mounted").setFsUuid("1A2B-3C4D").setIsPrimary(false).build());
        File book = new File(root, "Book");
        // Returns true when it shows the prompt, which names the volume by its label in quotes.
        assertTrue(StorageAccessPage.requestWriteAccess(activity.mainScreen, book.getPath()));
        DialogRow d = activity.dialogHolder;
        StorageAccessPage p = (StorageAccessPage) d.page;
        assertTrue(p.primaryView.getText().toString().contains("\"SD card\""));
        p.secondaryView.performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        book.mkdirs();
        // The tree URI for the volume's root, whose document id is its uuid followed by a colon.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:");
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(tree));
        // The grant is persisted through the content resolver, so later requests on this volume
        // can rely on it.
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(d.isShowing());
        // The folder needs no prompt now: it opens in the file browser (dialog 1).
        assertEquals(1, activity.dialogHolder.id);
        assertEquals(book.getPath(), activity.dialogHolder.args.getString("0"));
        // With the grant kept, no other path on the volume asks again.
        assertFalse(StorageAccessPage.requestWriteAccess(activity.mainScreen, new File(root, "Other").getPath()));
    }
}
