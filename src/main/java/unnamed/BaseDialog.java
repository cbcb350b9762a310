/*
 * A plain Dialog that also carries the Bundle of arguments it was opened with, which DialogRow
 * sets.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog with the arguments it was opened with (keys "0", "1", ... per dialog id).
 */
public class BaseDialog extends Dialog {
    public Bundle args;

    public BaseDialog(Context context) {
        super(context);
    }
}
