/*
 * Covers opening and playing books. This includes VIEW intents on files, folders, content URIs and
 * document URIs; the file browser opened from the menu with its storage roots; the list of storage
 * volumes; and the playback controls, track advance and the end of a book. Tests start a
 * MainActivity through TestApp.start and check the static state kept by PlaybackEngine (current
 * engine, book, track and playing flag), advancing time with TestApp.idle. Two small content
 * providers back the tests that open shared and document URIs. shared() waits for the copy into
 * Downloads to end before its caller asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opening books (issue 4) and playing them on the native stand-in (issue 5a). */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static MainActivity view(File file, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Callers pass -1 to open without a start position.
        if (position >= 0) intent.putExtra("position", position);
        return TestApp.start(intent);
    }

    /** A mounted volume at dir, as the storage manager lists it. */
    static void volume(File dir, boolean primary, String label, String uuid) {
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // A null uuid gives the volume the id "primary" and a null label an empty description.
        // Every volume added here is reported as mounted.
        shadowOf(sm).addStorageVolume(new StorageVolume(uuid == null ? "primary" : uuid, dir, dir, label == null ? "" : label, primary,
                !primary, primary, false, false, 0L, UserHandle.getUserHandleForUid(0), null, uuid,
                Environment.MEDIA_MOUNTED));
    }

    static void click(FileBrowser browser, String text) {
        for (int i = 0; i < browser.rows.getChildCount(); i++) {
            TextView row = (TextView) browser.rows.getChildAt(i);
            // Matches by prefix, so "Book/" finds the folder row and a label finds the root row
            // that begins with it. The first match is the one clicked.
            if (row.getText().toString().startsWith(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void viewIntentOpensFolderAtFileAndPosition() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Book", 2, 3);
        view(new File(dir, "02.wav"), 1500);
        assertTrue(PlaybackEngine.current instanceof PlayerService);
        assertTrue(PlaybackEngine.currentBook instanceof FolderBook);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        assertTrue(PlaybackEngine.playing);
        TestApp.idle(500);
        int pos = PlaybackEngine.currentTrack.position;
        // Started at 1500 ms and idled for 500 ms, the position should be about 2000. The lower
        // bound leaves 100 ms of slack for the clock.
        assertTrue("at " + pos, pos >= 1900 && pos <= 2000);
    }

    @Test
    public void otherTypesToastAndUnreadablePathsDoNothing() throws Exception {
        File text = tmp.newFile("notes.txt");
        view(text, -1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.intent_view_unsupported_file_type),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A path that does not exist neither creates an engine nor raises a toast, which is why
        // the toast is reset first.
        view(new File(tmp.getRoot(), "missing.wav"), -1);
        assertNull(PlaybackEngine.current);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void browserFromMenuListsRootsThenFoldersAndOpensABook() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The book goes on the external storage directory, so it lies under the main storage root
        // that the browser lists first.
        TestApp.book(storage, "Book", 1);
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_MAIN));
        a.mainScreen.playlist.runMenuItem(R.string.mi_open_folder);
        FileBrowser roots = (FileBrowser) a.mainScreen.page;
        assertEquals(a.getString(R.string.main_storage), ((TextView) roots.rows.getChildAt(0)).getText().toString());
        assertEquals("/", ((TextView) roots.rows.getChildAt(1)).getText().toString());
        // The page covers the screen and takes its touches (issue 18 a).
        TestApp.idle(0);
        assertEquals(a.mainScreen.getHeight(), roots.getHeight());
        assertEquals(Colors.colors[5], ((android.graphics.drawable.ColorDrawable) roots.getBackground()).getColor());
        // A down event (action 0) near the bottom-left corner must be consumed by the page instead
        // of reaching the views beneath it.
        assertTrue(roots.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 5, roots.getHeight() - 5, 0)));
        // A volume mounted shows in the open list; its folder gone, the list goes back to the roots (b).
        File usb = tmp.newFolder("usb");
        volume(usb, false, "Stick", "0000-1111");
        // The condition sends the mount broadcast and then checks for a third row: the new volume
        // after the two roots.
        TestApp.await(() -> {
            a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
            return roots.rows.getChildCount() == 3;
        });
        click(roots, "Stick");
        FileBrowser stick = (FileBrowser) a.mainScreen.page;
        // The folder is deleted before the unmount broadcast, so the list open on it can no longer
        // stay there. Its dir becomes null as it falls back to the roots.
        usb.delete();
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)));
        TestApp.await(() -> stick.dir == null);
        // The storage holds no audio files itself, so it opens in the browser.
        click(stick, a.getString(R.string.main_storage));
        FileBrowser inside = (FileBrowser) a.mainScreen.page;
        assertEquals(storage.getPath(), inside.dir);
        click(inside, "Book/");
        assertEquals("Book", PlaybackEngine.currentBook.name);
        assertTrue(PlaybackEngine.playing);
        // Opening a book closes the browser page.
        assertNull(a.mainScreen.page);
        // Dialog 1 shows the folder it is given; choosing a file closes it.
        Bundle args = new Bundle();
        // Key "0" carries the folder that dialog 1 shows.
        args.putString("0", new File(storage, "Book").getPath());
        DialogRow.show(a.mainScreen, 1, null, args);
        DialogRow d = a.dialogHolder;
        click((FileBrowser) d.page, "01.wav");
        assertFalse(d.isShowing());
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);
    }

    @Test
    public void storageRootsSkipIdLikeLabels() throws Exception {
        TestApp.device(true);
        volume(tmp.newFolder("card"), false, "1A2B-3C4D", "1A2B-3C4D");
        volume(tmp.newFolder("usb"), false, "Stick", "0000-1111");
        AppGlobals.init(RuntimeEnvironment.getApplication());
        // Clearing the cached roots makes loadRoots read the volumes added above instead of
        // returning an earlier array.
        StorageRoot.roots = null;
        StorageRoot[] roots = StorageRoot.loadRoots();
        assertEquals(4, roots.length);
        // The card's label equals its uuid, so it is shown under the generic external storage
        // name. "Stick" keeps its own label.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.external_storage), roots[2].getDisplayName());
        assertEquals("Stick", roots[3].getDisplayName());
        android.util.Pair found = StorageRoot.findRootFor(new File(tmp.getRoot(), "usb/a/b.mp3").getPath());
        assertEquals(roots[3].path, ((StorageRoot) found.first).path);
        // findRootFor pairs the root that holds the path with the rest of the path, relative to
        // that root and with no leading slash.
        assertEquals("a/b.mp3", found.second);
        // Outside every volume the root "/" is found (issue 22, 5).
        assertEquals("nowhere/b.mp3", StorageRoot.findRootFor("/nowhere/b.mp3").second);
    }

    @Test
    public void bookPlaysTrackAfterTrackAndStopsAtItsEnd() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Book", 1, 1);
        view(dir, -1);
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);
        // By 1100 ms the first track has ended and the second is playing. A further 1000 ms ends
        // the book, which clears the engine.
        TestApp.idle(1100);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        assertTrue(PlaybackEngine.playing);
        TestApp.idle(1000);
        assertNull(PlaybackEngine.current);
        assertFalse(PlaybackEngine.playing);
    }

    @Test
    public void controlsPauseSeekSkipAndChangeTracks() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Book", 10, 10);
        UiEvents ui = view(new File(dir, "01.wav"), 5000).mainScreen;
        PlaybackEngine e = PlaybackEngine.current;
        e.pause(1); // rewinds 2 s
        assertFalse(PlaybackEngine.playing);
        assertEquals(3000, PlaybackEngine.currentTrack.position);
        // While paused, idle time does not move the position.
        TestApp.idle(1000);
        assertEquals(3000, PlaybackEngine.currentTrack.position);
        e.play();
        TestApp.idle(500);
        assertEquals(3500, PlaybackEngine.currentTrack.position);
        e.handleAction(-10); // more than 3 s in: back to the track's start
        assertEquals(0, PlaybackEngine.currentTrack.position);
        // The jump is recorded in seekHistory. The back button returns to 3500 ms and, with the
        // history empty, hides itself.
        assertEquals(1, e.seekHistory.size);
        assertTrue(ui.backButton.isShown()); // back through the seeks
        ui.backButton.performClick();
        assertEquals(3500, PlaybackEngine.currentTrack.position);
        assertFalse(ui.backButton.isShown());
        // The extreme values step to the next and the previous track.
        e.handleAction(32767);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        e.handleAction(-32768);
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);
        e.selectTrack(e.tracks()[1]);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
        Book book = PlaybackEngine.currentBook;
        // Two 10 s tracks give a book duration of 20000 ms once it has been computed, so seekBook
        // waits for that.
        TestApp.await(() -> book.duration == 20000);
        e.seekBook(4000);
        assertEquals("01.wav", PlaybackEngine.currentTrack.name);
        // 4000 ms into the book lands in the first 10 s track, leaving 10000 - 4000 = 6000 ms of
        // it.
        assertEquals(6000, PlaybackEngine.trackRemainingAfter(0));
        e.pause(2);
        TestApp.idle(10000);
        assertEquals(32, PlaybackEngine.playState);
        e.stop();
        assertNull(PlaybackEngine.current);
    }

    @Test
    public void unplayableFileGivesToastAndStops() throws Exception {
        File dir = tmp.newFolder("Bad");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.mp3"))) {
            // 100 zero bytes under an .mp3 name cannot be played, so playback stops and the toast
            // names the file.
            out.write(new byte[100]);
        }
        view(dir, -1);
        TestApp.idle(0);
        assertFalse(PlaybackEngine.playing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_playback_error, "a.mp3"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withFeature4TheNextFolderPlaysAfterTheEnd() throws Exception {
        TestApp.book(tmp.getRoot(), "A", 1);
        TestApp.book(tmp.getRoot(), "B", 1);
        view(new File(tmp.getRoot(), "A"), -1);
        Features.setEnabled(4, true);
        PlaybackEngine e = PlaybackEngine.current;
        // The feature is turned on after the book opens. The loop waits up to about 2 s of real
        // time for the engine to pick B as the next book before the first track ends.
        for (int i = 0; i < 100 && e.nextBook == null; i++) {
            Thread.sleep(20);
            TestApp.idle(0);
        }
        TestApp.idle(1100);
        assertEquals("B", PlaybackEngine.currentBook.name);
        assertTrue(PlaybackEngine.playing);
        // The next book starts from its beginning.
        assertEquals(0, e.getBook().position);
    }

    /** A provider that names its shared files by their last path segment. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds one row with the last path segment as the name and a fixed size of 16044. It
         * assumes the caller asked for exactly two columns, in that order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] { uri.getLastPathSegment(), 16044L });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The system's document provider: hands out the descriptor of the real file. */
    public static class Documents extends SharedFiles {
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            String id = uri.getLastPathSegment();
            // For an id such as "primary:Doc/02.wav", the part after the colon is taken as the
            // path under external storage. Without a colon, indexOf gives -1 + 1 = 0 and the whole
            // id is used.
            File file = new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void documentUriOpensTheFileOnItsVolume() throws Exception {
        TestApp.book(Environment.getExternalStorageDirectory(), "Doc", 2, 2);
        // Registered under the external storage documents authority, so the app resolves the
        // document URI to the file on its volume.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        TestApp.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADoc%2F02.wav")));
        assertEquals("Doc", PlaybackEngine.currentBook.name);
        assertEquals("02.wav", PlaybackEngine.currentTrack.name);
    }

    static File shared(String name, File content) throws Exception {
        Robolectric.setupContentProvider(SharedFiles.class, "books.test");
        Uri uri = Uri.parse("content://books.test/shared/" + name);
        if (content != null) {
            // The resolver serves the source file's bytes for this URI. With no content
            // registered, the copy fails.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(uri, new FileInputStream(content));
        }
        TestApp.start(new Intent(Intent.ACTION_VIEW, uri).putExtra("position", 500));
        // The dialog polls the copy every 200 ms.
        for (int i = 0; i < 50 && DownloadView.pendingDownload != null; i++) {
            Thread.sleep(20);
            TestApp.idle(200);
        }
        // The path where the copy is expected to land, under the public Downloads folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Simple ABP/" + name);
    }

    @Test
    public void sharedFileIsCopiedToDownloadsAndOpened() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Src", 2);
        File copy = shared("talk.wav", new File(dir, "01.wav"));
        assertTrue(copy.isFile());
        assertEquals("talk.wav", PlaybackEngine.currentTrack.name);
        // The 500 ms start comes from the "position" extra sent with the shared URI.
        assertEquals(500, PlaybackEngine.currentTrack.position);
    }

    @Test
    public void failedCopyGivesToastAndLeavesNoFile() throws Exception {
        File copy = shared("lost.wav", null);
        // A failed copy leaves no partial file behind and starts no engine.
        assertFalse(copy.exists());
        assertNull(PlaybackEngine.current);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_download_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
