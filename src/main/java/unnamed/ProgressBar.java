/*
 * A TextView for dialog and page rows: its text size is set in sp, and it stays on one line unless
 * lines is negative.
 */
package unnamed;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A text row of a dialog or page (messages, the timer display, a copy's progress). Not the
 * framework's progress bar: the progress it shows is text.
 */
public class ProgressBar extends TextView {
    /** lines: 0 keeps the text on one line (a display), -1 wraps it. */
    public ProgressBar(View parent, float textSizeSp, int lines) {
        super(parent.getContext());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        if (lines >= 0) setSingleLine(true);
    }

    /** Shows the text that the caller put into TextBuilder.shared, and empties it. */
    public static void applyBuilderText(ProgressBar view) {
        // build() also empties the shared builder, so the next text starts fresh.
        view.setText(TextBuilder.shared.build());
    }

    public final void setDisplayText(String text) {
        setText(text);
    }
}
