/*
 * Saves prepared bookmark export bytes to a location the user picks. Event 100 carries an Intent
 * whose URI is passed, with pendingData, to a FileWriterThread. Event 33 delivers that thread's
 * outcome as a toast and closes the dialog on success. configureDialog only lets the page open
 * when pendingFileName is set.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.free.R;

public final class ExportBookmarksPage extends BaseCustomView {
    public final ActionPanel panel;

    public static String pendingFileName;
    public static BitmapCache pendingData;

    public ExportBookmarksPage(View view) {
        super(view);
        panel = new ActionPanel(new PageAction(this, 2), this);
    }

    @Override
    public final void onEvent(int code, Object data) {
        if(code == 100) {
            Intent intent = (Intent) data;
            // A null Intent, as from a cancelled pick, writes nothing.
            if(intent == null) { return; }
            Uri uri = intent.getData();
            FileWriterThread writer = new FileWriterThread(uri, pendingData);
            writer.start();
            return;
        }

        if(code == 33
                && data instanceof FileWriterThread) {
            FileWriterThread writer = (FileWriterThread) data;
            // A writer started with different data is ignored, compared by identity.
            if(writer.data != pendingData) { return; }
            boolean success = writer.success;
            int msg = success ? R.string.file_written : R.string.file_write_failed;
            AppGlobals.showToastResource(msg, Toast.LENGTH_SHORT);
            if(success) {
                this.dialog.dismiss();
            }
        }
    }

    @Override
    public final void measureContent(int width, int height, int widthSpec, int heightSpec) {
        final View panel = this.panel;
        // The panel's height is capped at the available height, and the page takes that height.
        panel.measure(widthSpec, height | View.MeasureSpec.AT_MOST);
        this.setMeasuredDimension(width, panel.getMeasuredHeight());
    }

    @Override
    public final void layoutContent(int width, int height) {
        this.panel.layout(0, 0, width, height);
    }

    @Override
    public final boolean configureDialog(DialogRow dialog) {
        dialog.setTitle(R.string.export_bookmarks);
        return pendingFileName != null;
    }
}
