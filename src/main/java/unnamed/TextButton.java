/*
 * A Button that is its own click listener and adds itself to its parent when the parent is a
 * ViewGroup. A click posts event 30 with the button through the EventBus found from the button,
 * and there the page or UiEvents compares it with its own buttons.
 */
package unnamed;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A button row of a dialog or page. It adds itself to its parent, and a click sends event 30 with
 * the button to the page it lies in (or to the whole UI outside a page).
 */
public class TextButton extends Button implements View.OnClickListener {
    public TextButton(View parent, String text, float textSizeSp) {
        super(parent.getContext());
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        attach(parent);
    }

    public TextButton(int textRes, View parent) {
        super(parent.getContext());
        setText(textRes);
        attach(parent);
    }

    private void attach(View parent) {
        setOnClickListener(this);
        // A parent that is not a ViewGroup only lends its context.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).addView(this);
    }

    @Override
    public void onClick(View v) {
        EventBus.from(this).post(30, this);
    }
}
