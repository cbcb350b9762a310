/*
 * Exercises bookmarks end to end through a MainActivity started on a generated book. Each test
 * begins with the current track sought to 75.5 s. It adds bookmarks from the playlist menu,
 * answers the name dialog held in the activity's dialogHolder, and checks the Credit entries
 * stored on the track. Helpers open the dialog, fill its text field and press a button by index,
 * and find a playlist row by the object set as its tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks (issue 8): add, name, rename and export, through the menu of a playing book. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity a;
    Track t;

    @Before
    public void play() throws Exception {
        File dir = TestApp.book(tmp.getRoot(), "Book", 100, 100);
        a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "01.wav"))));
        t = PlaybackEngine.currentTrack;
        // 75500 ms lies inside second 75, so a bookmark added here is stored at 75000 and shown as
        // 1:15.
        PlaybackEngine.current.seekTrack(75500);
    }

    /** Opens the name dialog from the menu and answers it: button 0 is Add/Apply, 1 Cancel. */
    DialogRow addBookmark() {
        a.mainScreen.playlist.runMenuItem(R.string.mi_add_bookmark);
        return a.dialogHolder;
    }

    /**
     * Expects the dialog page to be a StorageAccessPage whose primary view is an EditText. The
     * text is set before the click so the button acts on the new name.
     */
    static void answer(DialogRow d, String name, int button) {
        ((EditText) ((StorageAccessPage) d.page).primaryView).setText(name);
        d.buttons.getChildAt(button).performClick();
    }

    static View rowOf(View v, Object tag) {
        // Compares by identity, so only the row tagged with that very Credit matches. The search
        // is depth first and returns the first match.
        if (v.getTag() == tag) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = rowOf(((ViewGroup) v).getChildAt(i), tag);
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void addNamesTheBookmarkAndItsRowRenamesIt() {
        DialogRow d = addBookmark();
        assertEquals(6, d.id);
        answer(d, "Storm", 0);
        Credit c = t.bookmarks[0];
        assertEquals(75000, c.position);
        assertEquals("1:15 Storm", c.text);
        // After an add, the bookmarks and the credits of the track are one and the same array.
        assertSame(t.bookmarks, t.credits);
        // The same whole second again only gives the toast.
        PlaybackEngine.current.seekTrack(75900);
        // 75900 falls in the same second as the first bookmark, so no name dialog opens and
        // dialogHolder stays null.
        assertNull(addBookmark());
        assertEquals(a.getString(R.string.toast_bookmark_added), ShadowToast.getTextOfLatestToast());
        rowOf(a.mainScreen.playlist, c).performClick();
        d = a.dialogHolder;
        // An empty name clears the stored name, and the text falls back to the bare time.
        answer(d, "", 0);
        assertNull(c.name);
        assertEquals("1:15", c.text);
    }

    @Test
    public void cancelRemovesANewBookmarkAndLongNamesAreRefused() {
        // A 65-character name is refused with a toast. The bookmark itself stays, as the later
        // length check shows, but without a name.
        answer(addBookmark(), "x".repeat(65), 0);
        assertEquals(a.getString(R.string.saved_pos_name_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(t.bookmarks[0].name);
        PlaybackEngine.current.seekTrack(10000);
        // Button 1 cancels the new bookmark at 10 s, so only the one at 75 s remains.
        answer(addBookmark(), "Gone", 1);
        assertEquals(1, t.bookmarks.length);
        assertEquals(75000, t.bookmarks[0].position);
        // An edit (no args) that is cancelled keeps its bookmark.
        rowOf(a.mainScreen.playlist, t.bookmarks[0]).performClick();
        a.dialogHolder.cancel();
        assertEquals(1, t.bookmarks.length);
    }

    @Test
    public void exportWritesTheBookmarksToTheChosenDocument() throws Exception {
        answer(addBookmark(), "Storm", 0);
        a.mainScreen.playlist.runMenuItem(R.string.export_bookmarks);
        DialogRow d = a.dialogHolder;
        ((ExportBookmarksPage) d.page).panel.performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(0, request.requestCode);
        File out = tmp.newFile("out.txt");
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The export ends asynchronously. This loop waits up to about 5 s of real time, draining
        // the main looper on each step, until the dialog closes.
        for (int i = 0; i < 50 && d.isShowing(); i++) {
            Thread.sleep(100);
            TestApp.idle(0);
        }
        assertFalse(d.isShowing());
        assertEquals(a.getString(R.string.file_written), ShadowToast.getTextOfLatestToast());
        // One line with the track name, then one tab-indented line per bookmark text, read back as
        // UTF-8.
        assertEquals(t.name + "\n\t1:15 Storm\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }
}
