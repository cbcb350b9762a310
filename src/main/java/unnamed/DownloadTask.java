/*
 * Copies a content Uri into a local file on a background thread and publishes progress through
 * volatile fields, which another thread reads without locking. start(Bundle) builds the task from
 * the dialog's arguments and registers it with DownloadView before the thread starts. run() then
 * copies until the end of the stream or a cancel, and sets status as its last step.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a shared file (a content Uri) into a file on its own thread; DownloadView polls its
 * fields. status: 0 copying, 1 failed or cancelled, 2 done.
 */
public final class DownloadTask extends Thread {
    public final Uri uri;
    public final File file;
    public volatile long totalBytes;
    public volatile long downloadedBytes;
    public volatile int status;
    public volatile boolean cancelled;

    public DownloadTask(Uri uri, File file, long totalBytes) {
        this.uri = uri;
        this.file = file;
        this.totalBytes = totalBytes;
    }

    /**
     * Starts the copy that dialog 15 shows, from its args: "0" the Uri, "1" the target path, "2"
     * the size and "3" the position to open the copy at.
     */
    public static void start(Bundle args) {
        DownloadTask task = new DownloadTask(args.getParcelable("0"), new File(args.getString("1")), args.getLong("2"));
        // The task is registered before start(), so DownloadView can see it before any bytes are
        // counted.
        DownloadView.pendingDownload = task;
        DownloadView.downloadOffset = args.getInt("3");
        task.start();
    }

    @Override
    public void run() {
        boolean done = false;
        try (InputStream in = AppGlobals.appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[DownloadJob.bufferSize];
            int n;
            // cancelled is checked before every read, so a cancel takes effect within one buffer.
            // A read of 0 or -1 ends the loop.
            while (!cancelled && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                downloadedBytes += n;
            }
            // A cancel that arrives after the last read still counts as a failure.
            done = !cancelled;
        } catch (Exception e) {
            Log.report(e);
        }
        // A partial copy is removed, or it would later be taken for the whole file.
        if (!done) {
            file.delete();
        }
        // status is written only after the file is complete or deleted, so a poller that sees 1 or
        // 2 also sees the file in its final state.
        status = done ? 2 : 1;
    }
}
