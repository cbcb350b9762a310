/*
 * Wraps a CheckBox in a row sized exactly to it and passes each toggle to the page that owns the
 * dialog.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A labelled check box row of a dialog (an option, "don't show again"). It adds itself to its
 * parent; toggling it tells the page through onStateChanged and setDontShowAgain.
 */
public class CheckRow extends ViewGroup implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox checkBox;

    public CheckRow(View parent, int textRes) {
        super(parent.getContext());
        CheckBox box = checkBox = new CheckBox(getContext());
        box.setText(textRes);
        addView(box);
        ((ViewGroup) parent).addView(this);
        // The pages' own setChecked in configureDialog also comes through here; it only repeats
        // the stored state.
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Both callbacks fire on every toggle; pages override only the one they use.
        BaseCustomView page = EventBus.from(this).page;
        page.onStateChanged(checked);
        page.setDontShowAgain(checked);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The row takes the box's measured size and gives the box its whole area on layout.
        checkBox.measure(widthSpec, heightSpec);
        setMeasuredDimension(checkBox.getMeasuredWidth(), checkBox.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        checkBox.layout(0, 0, r - l, b - t);
    }
}
