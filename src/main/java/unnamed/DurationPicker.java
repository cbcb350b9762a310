/*
 * Provides dialog content for typing a whole-number duration of up to three digits on a 4 by 3
 * keypad, with a check row that adds bit 0x400 to the result. Key presses arrive through onEvent,
 * update enteredValue and redraw the display. configureDialog reads the launch argument and the
 * stored flag before use. saveValue either writes setting slot 13 or starts a timer.
 * measureContent sizes the keys from the space left by the display and the check row, and
 * layoutContent centres the keys in rows that match those sizes.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import mdmt.sabp.free.R;

public final class DurationPicker extends BaseCustomView {
    public ProgressBar display;
    public TextButton[] digitButtons;
    public CheckRow extendOption;

    /**
     * Holds the digits typed so far. onEvent keeps the value between 0 and 999, and 0 means
     * nothing has been entered.
     */
    public int enteredValue;
    public String unitLabel;
    /**
     * Set by configureDialog from the launch argument. It decides whether saveValue edits the
     * stored setting or starts a timer.
     */
    public boolean isEditing;

    public DurationPicker(View view) {
        super(view);
        ProgressBar display = new ProgressBar(this, 22, 0);
        display.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addRow(this.display = display);
        this.unitLabel = AppGlobals.resources.getString(R.string.minute_short);

        final TextButton[] digits = this.digitButtons = new TextButton[12];
        final TextBuilder builder = TextBuilder.shared;
        // Position i lands in row i/4 and column i%4 in layoutContent. Ids come from the label
        // code minus 48 after the skip adjustments, so positions 0 to 2 get ids 1 to 3, positions
        // 4 to 6 get 4 to 6, positions 8 to 10 get 7 to 9, and position 11 gets 0. For example,
        // i=9 gives c=58-2=56, which is id 8. Position 3 gets id 10, which clears, and position 7
        // gets id 11, which drops the last digit.
        for(int i = 0; i < digits.length; ++i) {
            int id, c;
            switch(i) {
                case 3:
                    c = 67;
                    id = 10;
                    break;
                case 7:
                    c = 8592;
                    id = 11;
                    break;
                case 11:
                    c = 48;
                    id = 0;
                    break;
                default:
                    c = i + 49;
                    if(i >= 8) {
                        c -= 2;
                    } else if(i >= 4) {
                        c -= 1;
                    }
                    id = c - 48;
                    break;
            }

            builder.appendChar((char) c);
            String text = builder.build();

            TextButton tb = new TextButton(this, text, 24);
            tb.setId(id);
            tb.setTypeface(Typeface.DEFAULT_BOLD);
            digits[i] = tb;
        }

        this.extendOption = new CheckRow(this, R.string.extend_to_chapter_end);
        this.verticalPadding = 8;
    }

    public static void launch(View parent, boolean isEdit) {
        Bundle bundle = new Bundle(1);
        // Stored under key "0", which configureDialog reads back to choose between edit mode and
        // start mode.
        bundle.putBoolean("0", isEdit);

        DialogRow.show(parent, 13, null, bundle);
    }

    @Override
    public final void onEvent(int id, Object view) {
        // Only event 30 is handled, and its payload is the pressed key view.
        if(id != 30) { return; }

        id = ((View) view).getId();
        int temp = this.enteredValue;

        if(id == 11) {
            temp /= 10;
        } else if(id == 10) {
            temp = 0;
        } else {
            // A digit shifts the value left by one place. A result above 999 is dropped, so 99
            // then 5 gives 995, but 995 then 1 stays 995. Id 11 divides by 10, so 995 becomes 99.
            int next = (temp * 10) + id;
            if(next <= 999) {
                temp = next;
            }
        }
        this.enteredValue = temp;

        this.refreshDisplay();
    }

    @Override
    public final void layoutContent(int width, int height) {
        ProgressBar display = this.display;
        TextButton[] digits = this.digitButtons;
        final float density = LayoutUtils.density;
        final int spacing = (int) (density * 8);

        LayoutUtils.place(display, 0, 0);

        int top = display.getBottom();
        top += spacing;

        TextButton first = digits[0];
        int buttonWidth = first.getMeasuredWidth();
        // Centres the four columns as (width - 4*buttonWidth)/2. For example, a width of 360 with
        // 80-pixel keys starts at 20.
        int start = width - (buttonWidth << 2);
        start >>= 1;

        Button last = null;
        for(int row = 0; row < 3; ++row) {
            int offset = row << 2;
            int left = start;

            for(int column = 0; column < 4; ++column) {
                last = digits[offset + column];
                LayoutUtils.place(last, left, top);
                left += buttonWidth;
            }

            // Rows advance by the key width because measureContent makes every key square.
            top += buttonWidth;
        }

        // last is the final key of the third row, so the check row goes one spacing below the
        // keypad.
        top = last.getBottom();
        top += spacing;

        LayoutUtils.place(extendOption, 0, top);
    }

    @Override
    public final void measureContent(int width, int height, int widthSpec, int heightSpec) {
        final float density = LayoutUtils.density;
        final int spacing = (int) (8 * density);
        final int maxButtonHeight = (int) (80 * density);

        ProgressBar display = this.display;
        display.measure(width | View.MeasureSpec.EXACTLY, 0);

        ViewGroup extendOption = this.extendOption;
        extendOption.measure(width | View.MeasureSpec.EXACTLY, 0);

        int usedHeight = display.getMeasuredHeight();
        usedHeight += spacing;
        // Two spacings are counted: one between the display and the keypad, and one between the
        // keypad and the check row, matching layoutContent.
        usedHeight += spacing;
        usedHeight += extendOption.getMeasuredHeight();

        final TextButton[] digits = this.digitButtons;

        // The key side is the smallest of a third of the leftover height, a quarter of the width
        // and 80dp. For example, a height of 600 with 200 used and a width of 320 at density 1
        // gives min(133, 80, 80) = 80.
        int buttonHeight = (height - usedHeight) / 3;
        buttonHeight = Math.min(buttonHeight, width / 4);
        buttonHeight = Math.min(buttonHeight, maxButtonHeight);
        int buttonSpec = buttonHeight | View.MeasureSpec.EXACTLY;

        for(int i = 0; i < 12; ++i) {
            TextButton tb = digits[i];
            tb.measure(buttonSpec, buttonSpec);
        }

        this.setMeasuredDimension(width, usedHeight + buttonHeight * 3);
    }

    @Override
    public final void saveValue(boolean isUserDismiss) {
        int duration = this.enteredValue;
        // A zero duration is refused with a toast, and nothing is stored or started.
        if(duration == 0) {
            AppGlobals.showToastResource(R.string.invalid_value, Toast.LENGTH_SHORT);
            return;
        }

        /* Flag for "extend to chapter end" */
        int mask = extendOption.checkBox.isChecked() ? 0x400 : 0;
        duration |= mask;

        // Edit mode stores the flagged value in slot 13, saves the settings and calls
        // Notifier.refresh. Otherwise the event bus is closed before the timer starts with the
        // flagged value.
        if(this.isEditing) {
            NativeTable.values[13] = duration;
            Log.saveSettings();
            Notifier.refresh(false);
        } else {
            EventBus.from(this).close();
            Log.startTimer(duration);
        }
    }

    @Override
    public final boolean configureDialog(DialogRow dialog) {
        dialog.setTitle(R.string.duration);

        final boolean isEditing = dialog.args.getBoolean("0");
        this.isEditing = isEditing;

        // The check box starts from bit 0x400, the same bit saveValue sets. It is read from slot
        // 13 when editing and from slot 33 otherwise.
        boolean checked = Log.hasFlags(NativeTable.values[isEditing ? 13 : 33], 1024);
        extendOption.checkBox.setChecked(checked);

        dialog.addButton(DialogInterface.BUTTON_POSITIVE, isEditing ? R.string.apply : R.string.dp_timer_start, dialog);
        dialog.addNegativeButton(R.string.cancel);
        return true;
    }

    public final void refreshDisplay() {
        ProgressBar display = this.display;
        int value = this.enteredValue;
        // Zero blanks the label instead of showing 0. Otherwise the label is the number, a plus
        // sign when the box is checked, a space and the unit, for example 45+ followed by the
        // unit.
        if(value == 0) {
            display.setDisplayText("");
            return;
        }
        TextBuilder builder = TextBuilder.shared;
        builder.appendInt(value);
        if(extendOption.checkBox.isChecked()) {
            builder.appendChar('+');
        }
        builder.appendChar(' ');
        builder.append(unitLabel);
        ProgressBar.applyBuilderText(display);
    }

    @Override
    public final void onStateChanged(boolean checked) {
        // Redrawing on each toggle keeps the plus sign in step with the check box.
        this.refreshDisplay();
    }
}
