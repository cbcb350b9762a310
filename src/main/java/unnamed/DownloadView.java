/*
 * Shows a dialog with live progress for the static pendingDownload task and acts on how the task
 * ends. configureDialog builds the progress bar, refreshes it once and posts message 26 to this
 * view after 200 ms. refreshProgress rewrites the text and, once the task's status is non-zero,
 * clears pendingDownload, dismisses the dialog and either opens the file at downloadOffset or
 * shows a failure toast. Closing the dialog marks the task cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import mdmt.sabp.free.R;

public final class DownloadView extends BaseCustomView {

    public ProgressBar progressBar;

    /**
     * Cleared here when the task ends or the dialog closes; while it is null, configureDialog
     * builds no dialog.
     */
    public static DownloadTask pendingDownload;
    /**
     * Passed to PlaybackEngine.openFile together with the downloaded file.
     */
    public static int downloadOffset;

    public DownloadView(View view) {
        super(view);
    }

    @Override
    public void onDialogClosed(boolean positive) {
        DownloadTask t = pendingDownload;
        if (t == null) {
            return;
        }
        t.cancelled = true;
        pendingDownload = null;
    }

    @Override
    public boolean configureDialog(DialogRow dialog) {
        if (pendingDownload == null) {
            return false;
        }
        dialog.flags |= 1;
        dialog.addButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, dialog);
        verticalPadding = 8;
        horizontalPadding = 8;
        ProgressBar v = new ProgressBar(this, 18.0f, -1);
        progressBar = v;
        addRow(v);
        refreshProgress();
        // A copy that has already ended leaves no dialog.
        if (pendingDownload == null) {
            return false;
        }
        MessageHandler.instance.sendDelayed(26, 0, 0, this, 200);
        return true;
    }

    public void refreshProgress() {
        DownloadTask t = pendingDownload;
        if (t == null) {
            return;
        }
        int status = t.status;
        File file;
        // Status 0 means still running. Status 2 opens the file; any other non-zero value shows
        // the failure toast.
        if (status != 0) {
            pendingDownload = null;
            dialog.dismiss();
            if (status == 2) {
                file = t.file;
                PlaybackEngine.openFile(this, file, downloadOffset);
            } else {
                AppGlobals.showToastResource(R.string.toast_download_failed, Toast.LENGTH_LONG);
            }
            return;
        }
        long done = t.downloadedBytes;
        long total = t.totalBytes;
        // For example, 512 of 1024 bytes gives 50. The cap at 99 keeps 100 % from showing while
        // status is still 0. With total and done both 0, 0/0 is NaN, which casts to 0.
        int percent = (int) ((double) done / total * 100.0d);
        percent = Math.min(percent, 99);
        TextBuilder tb = TextBuilder.shared;
        tb.appendResource(R.string.downloading);
        tb.appendChar(' ');
        tb.append(" \"");
        file = t.file;
        tb.append(file.getName());
        tb.append("\", ");
        tb.appendSize(total);
        tb.append(".\n\n");
        tb.appendResource(R.string.progress);
        tb.append(": ");
        // A figure space pads one-digit percentages to the width of two digits.
        if (percent < 10) {
            tb.appendChar('\u2007');
        }
        tb.appendInt(percent);
        tb.append("%\n");
        tb.appendResource(R.string.remaining);
        tb.append(": ");
        long remaining = total - done;
        tb.appendSize(remaining);
        tb.appendChar('\n');
        tb.appendResource(R.string.downloaded);
        tb.append(": ");
        tb.appendSize(done);
        ProgressBar.applyBuilderText(progressBar);
    }

    @Override
    public void layoutContent(int width, int height) {
        LayoutUtils.place(progressBar, 0, 0);
    }

    @Override
    public void measureContent(int w, int h, int desiredWidth, int desiredHeight) {
        ProgressBar v = progressBar;
        // Exact width w and an unspecified height of 0, so the bar chooses its own height.
        v.measure(w | View.MeasureSpec.EXACTLY, 0);
        setMeasuredDimension(w, v.getMeasuredHeight());
    }

}
