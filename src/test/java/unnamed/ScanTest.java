/*
 * Robolectric tests of duration scanning and of MessageHandler's message services. Durations and
 * replies arrive from other threads or as delayed messages, so the tests wait with TestApp.await
 * or move the main looper on with TestApp.idle before they assert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import mdmt.sabp.free.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Duration scanning and MessageHandler's services (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderBookGetsItsDurationsAndTheCacheKeepsThem() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Book", 1, 2);
        TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
        Book book = PlaybackEngine.currentBook;
        // Tracks of 1 s and 2 s give a 3000 ms total, and the second track starts at 1000 ms.
        TestApp.await(() -> book.duration == 3000);
        assertEquals(1000, PlaybackEngine.current.tracks()[1].start);
        // The cache is looked up by file name and length and keeps the 2000 ms found for 02.wav.
        assertEquals(2000, DurationCache.find("02.wav", new File(dir, "02.wav").length()).duration);
    }

    @Test
    public void browserListingFindsFileDurationsAndWithFeature7FolderTotals() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Shelf", 2);
        TestApp.book(dir, "Inner", 1);
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        // Enabled before the browser opens, so its listing includes folder totals.
        Features.setEnabled(7, true);
        FileBrowser browser = (FileBrowser) Screens.open(1, a.mainScreen, false);
        browser.select(browser.entryFor(dir.getPath(), true));
        browser.refresh();
        // Rows: "..", the folder, then the file; the file's duration arrives through event 19.
        TextView file = (TextView) browser.rows.getChildAt(2);
        // The text after the two spaces is the duration that arrives later, so the row is awaited
        // rather than read at once.
        TestApp.await(() -> file.getText().toString().startsWith("01.wav  "));
        // The folder's total comes from durations already found; once the cache knows Inner's
        // file, a new listing shows it.
        DurationCache inner = new DurationCache(new Episode(new File(dir, "Inner/01.wav")));
        inner.duration = 1000;
        DurationCache.put(inner);
        browser.refresh();
        TextView folder = (TextView) browser.rows.getChildAt(1);
        TestApp.await(() -> folder.getText().toString().startsWith("Inner/  "));
    }

    @Test
    public void messageHandlerServices() throws Exception {
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        MessageHandler h = MessageHandler.instance;
        RssLogoView logo = new RssLogoView(a);
        h.sendNow(8, 0, 0, logo);
        TitleView title = new TitleView(a);
        a.mainScreen.addView(title);
        title.token = 7;
        h.sendNow(10, 500, 7, title);
        // The title's token is 7, so the 500 sent with token 7 is applied and the 900 sent with
        // token 6 is not.
        h.sendNow(10, 900, 6, title); // an old token: dropped
        TestApp.idle(0);
        // Message 8 sets bit 1 of the logo's flags.
        assertEquals(1, logo.flags & 1);
        assertEquals(500, title.bufferedProgress);

        File dir = TestApp.book(tmp.getRoot(), "Book", 10);
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
        h.sendNow(5, 4000, 0, null);
        TestApp.idle(150);
        int pos = PlaybackEngine.currentTrack.position;
        // Message 5 seeks to 4000 ms; up to 4200 is accepted because playback runs on during the
        // 150 ms idle.
        assertTrue("at " + pos, pos >= 4000 && pos <= 4200);
        // A burst of refresh requests (27) runs one refresh now and one a second later.
        h.sendNow(27, 0, 0, null);
        h.sendNow(27, 0, 0, null);
        TestApp.idle(0);
        assertTrue(h.hasMessages(27));
        TestApp.idle(1000);
        // After the second refresh a second later, no message 27 is left.
        assertTrue(!h.hasMessages(27));
    }

    @Test
    public void scanHandlerRunsOnItsOwnLooperAndTheLoaderLoadsRoots() throws Exception {
        TestApp.start(new Intent(Intent.ACTION_MAIN));
        Looper looper = DurationScanHandler.instance.getLooper();
        // The duration scan runs on a looper of its own, held by a LooperThread, not on the main
        // looper.
        assertNotSame(Looper.getMainLooper(), looper);
        assertTrue(looper.getThread() instanceof LooperThread);
        TestApp.await(() -> StorageRoot.roots != null);
        assertNotNull(StorageRoot.roots[0].path);
    }
}
