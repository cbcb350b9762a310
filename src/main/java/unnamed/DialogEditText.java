/*
 * Makes a single-line EditText from its parent's context, for use in dialog pages.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

/**
 * The one-line text field of a dialog (the bookmark name).
 */
public class DialogEditText extends EditText {
    public DialogEditText(View parent) {
        super(parent.getContext());
        setSingleLine(true);
        // An id lets the dialog's saved state keep the typed text across a recreation.
        setId(android.R.id.edit);
    }
}
