/*
 * Builds and shows each app dialog. show picks a page by id, lets the page add its title, rows and
 * buttons, assembles the window and replaces any dialog already open. Button taps, back and
 * outside touches reach the page as a save or a decline, and onStop undoes the bookkeeping that
 * show did.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import mdmt.sabp.free.MainActivity;

/**
 * The app's dialog: a page (BaseCustomView) picked by its id, with the title and buttons the page
 * asks for in configureDialog. While it is open it is its MainActivity's dialogHolder, which gets
 * the UI events and saves the id, state and args across a recreation.
 */
public final class DialogRow extends BaseDialog implements DialogInterface.OnClickListener {
    // Dialogs open now.
    public static int openCount;

    public final MainActivity activity;
    public BaseCustomView page;
    public int id;
    // The args, saved by MainActivity under key "5" and handed back as args on a restore.
    public Bundle savedArgs;
    // 1: the screen stays on while it is open (a copy in progress).
    public int flags;
    // 1: the keyboard opens with it (a text field); 2: it takes the whole width.
    public int style;
    public final LinearLayout buttons;
    // A page that sets no title gets a dialog without a title bar.
    public boolean titled;

    public DialogRow(MainActivity activity) {
        super(activity);
        this.activity = activity;
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
    }

    /**
     * Opens dialog id over the anchor's activity; state is a saved state from onSaveInstanceState,
     * args the dialog's arguments. Nothing opens when the id has no page or the page declines.
     */
    public static void show(View anchor, int id, Bundle state, Bundle args) {
        DialogRow d = new DialogRow((MainActivity) anchor.getContext());
        d.id = id;
        d.args = args;
        // Both fields start with the same bundle, so a restored dialog saves the args it was
        // given.
        d.savedArgs = args;
        BaseCustomView page;
        switch (id) {
            case 1: page = new FileBrowser(anchor); break;
            case 2: page = new VolumePanel(anchor); break;
            case 4: page = new TimeOfDayPicker(anchor); break;
            case 5: page = new ProcessDeathPage(anchor); break;
            case 6: page = new StorageAccessPage(anchor, 1); break;
            case 8: page = new CacheDialog(anchor); break;
            case 9: page = new ExportBookmarksPage(anchor); break;
            case 12: page = new StorageAccessPage(anchor, 0); break;
            case 13: page = new DurationPicker(anchor); break;
            case 15:
                // The copy starts from the args unless one is already running.
                if (args != null && DownloadView.pendingDownload == null) DownloadTask.start(args);
                page = new DownloadView(anchor);
                break;
            // Ids without a page, such as 3 or 7, return here before any window work.
            default: return;
        }
        d.page = page;
        // Set before configureDialog, so the page can reach the dialog while it configures itself.
        page.dialog = d;
        // When the page declines, the dialog is never shown and openCount is left unchanged.
        if (!page.configureDialog(d)) return;
        // titled is set by the setTitle override, so a page titles the dialog in configureDialog;
        // the no-title request must come before setContentView.
        if (!d.titled) d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(d.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(page);
        // The button bar is added only when the page asked for a button.
        if (d.buttons.getChildCount() != 0) content.addView(d.buttons);
        d.setContentView(content);
        if ((d.style & 1) != 0)
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if ((d.style & 2) != 0)
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if ((d.flags & 1) != 0) d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only one dialog at a time: a new one (the next step of a flow) replaces the open one.
        DialogRow open = d.activity.dialogHolder;
        if (open != null) open.dismiss();
        d.activity.dialogHolder = d;
        openCount++;
        // Restoring before show puts the page's view state, such as typed text, back into views
        // that configureDialog has already made.
        if (state != null) d.onRestoreInstanceState(state);
        d.show();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Any title, whether set by a page or elsewhere, keeps the title bar.
        titled = true;
    }

    /** A button: which is BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2). */
    public final void addButton(int which, int textRes, DialogInterface.OnClickListener listener) {
        Button b = new Button(getContext());
        b.setText(textRes);
        // The lambda passes this dialog and the button's which, so the listener gets the same call
        // as from a standard dialog button.
        b.setOnClickListener(v -> listener.onClick(this, which));
        buttons.addView(b);
    }

    public final void addNegativeButton(int textRes) {
        addButton(BUTTON_NEGATIVE, textRes, this);
    }

    /** The positive button saves the page's value; any other closes it as declined. */
    @Override
    public void onClick(DialogInterface d, int which) {
        // The page saves or declines before the window goes away.
        if (which == BUTTON_POSITIVE) page.saveValue(true);
        else page.onDialogClosed(false);
        dismiss();
    }

    /** Back and a touch outside decline, like the negative button. */
    @Override
    public void cancel() {
        page.onDialogClosed(false);
        // super.cancel dismisses the dialog, which leads on to onStop.
        super.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the increment made in show.
        openCount--;
        // The check stops an older dialog that stops late from clearing the slot that a newer
        // dialog has already taken.
        if (activity.dialogHolder == this) activity.dialogHolder = null;
    }

    /** A UI event for the page; 24 (back in front) lets it show what changed meanwhile. */
    public final void handleMessage(int what, Object obj) {
        page.onEvent(what, obj);
    }
}
