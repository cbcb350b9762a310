/*
 * Writes the first size bytes of a buffer to a content URI on its own thread. It then posts itself
 * with code 33, so the receiver can read success.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public final class FileWriterThread extends Thread {
    public Uri uri;
    public boolean success;
    public BitmapCache data;

    public FileWriterThread(Uri uri, BitmapCache data) {
        this.uri = uri;
        this.data = data;
    }

    @Override
    public final void run() {
        Context context = AppGlobals.appContext;
        ContentResolver resolver = context.getContentResolver();
        BitmapCache buf = this.data;
        OutputStream stream;
        try {
            stream = resolver.openOutputStream(this.uri);
            // On a write error the stream is closed before rethrowing, with any close error
            // attached as suppressed. Only an IOException reaches the catch below and becomes a
            // failure report.
            try {
                stream.write(buf.data, 0, buf.size);
            } catch(Throwable e) {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch(Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
        } catch(IOException e) {
            this.success = false;
            MessageHandler.sendToHandler(33, this);
            return;
        }
        /* A failure while closing does not count as a failed write */
        try {
            stream.close();
        } catch(IOException ignored) { }
        this.success = true;
        MessageHandler.sendToHandler(33, this);
    }
}
