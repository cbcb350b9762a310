/*
 * Shows a header label and two sliders, hours 0 to 23 and minutes 0 to 59. configureDialog must
 * run first: it reads the launch flag, splits the stored minute count between the sliders and
 * fills the header. Each slider change rebuilds the header from both values, and saveValue joins
 * them again and writes them back. Measuring and layout share one method, so the height summed
 * when measuring matches the positions used when laying out.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import mdmt.sabp.free.R;

/**
 * Picks a time of day stored as minutes since midnight. It uses preference slot 14 for the start
 * time (isStartTime), otherwise slot 15 (stop time).
 */
public final class TimeOfDayPicker extends BaseCustomView {
    public boolean isStartTime;

    public ProgressBar headerView;
    public SliderView hoursPicker;
    public SliderView minutesPicker;

    public TimeOfDayPicker(View parent) {
        super(parent);
        this.addRow(headerView = new ProgressBar(this, 40.0f, -1));

        SliderView picker = hoursPicker = new SliderView(this, 0, 23);
        picker.lastValue = Integer.MIN_VALUE;
        picker.setTitle(R.string.hours);
        picker.update();
        this.addRow(picker);

        picker = minutesPicker = new SliderView(this, 0, 59);
        picker.lastValue = Integer.MIN_VALUE;
        picker.setTitle(R.string.minutes);
        picker.update();
        this.addRow(picker);

        this.horizontalPadding = this.verticalPadding = 8;
    }

    @Override
    public final String formatValue(SliderView picker, int value) {
        TextBuilder textBuilder = TextBuilder.shared;
        // The minutes slider is recognised by identity, and every other slider is formatted as
        // hours.
        if(picker == minutesPicker) {
            return textBuilder.formatPadded(value);
        }
        /* Pad single-digit hours with a figure space */
        if(value < 10) { textBuilder.appendChar('\u2007'); }
        textBuilder.appendInt(value);
        return textBuilder.build();
    }

    @Override
    public final void onValueChanged(SliderView picker, int value) {
        TextBuilder textBuilder = TextBuilder.shared;

        // Both sliders are read rather than only the changed value, so a move of either one
        // redraws the full time.
        textBuilder.appendTime(hoursPicker.value, minutesPicker.value, true);
        ProgressBar.applyBuilderText(headerView);
    }

    @Override
    public final void saveValue(boolean userDismiss) {
        int hours = hoursPicker.value;
        int minutes = minutesPicker.value;

        // For example, 7 hours and 30 minutes stores 450.
        int minutesOfDay = (hours * 60) + minutes;
        NativeTable.values[isStartTime ? 14 : 15] = minutesOfDay;
        Log.saveSettings();
        Notifier.refresh(false);
    }

    @Override
    public final boolean configureDialog(DialogRow dialog) {
        isStartTime = dialog.args.getBoolean("0");

        int preferenceTime = NativeTable.values[isStartTime ? 14 : 15];
        // This reverses saveValue, so 450 splits into 7 hours and 30 minutes.
        int hours = preferenceTime / 60;
        int minutes = preferenceTime % 60;

        hoursPicker.setValue(hours, true);
        minutesPicker.setValue(minutes, true);

        TextBuilder textBuilder = TextBuilder.shared;
        textBuilder.appendTime(hoursPicker.value, minutesPicker.value, true);
        ProgressBar.applyBuilderText(headerView);

        dialog.setTitle(isStartTime ? R.string.dp_auto_timer_starts_at : R.string.dp_auto_timer_stops_at);

        dialog.addButton(DialogInterface.BUTTON_POSITIVE, R.string.apply, dialog);
        dialog.addNegativeButton(R.string.cancel);
        return true;
    }

    public final void layoutOrMeasure(int width, boolean isMeasure) {
        final ProgressBar headerView = this.headerView;
        final SliderView hoursPicker = this.hoursPicker;
        final SliderView minutesPicker = this.minutesPicker;
        final int spacing = (int) (LayoutUtils.density * 8);

        if(isMeasure) {
            // The header is measured without constraint, while the sliders get exactly the given
            // width.
            headerView.measure(0, 0);
            int widthSpec = width | View.MeasureSpec.EXACTLY;

            hoursPicker.measure(widthSpec, 0);
            minutesPicker.measure(widthSpec, 0);

            int totalHeight = headerView.getMeasuredHeight();
            totalHeight += hoursPicker.getMeasuredHeight();
            totalHeight += minutesPicker.getMeasuredHeight();
            // Three spacings are added: two above the hours slider and one between the two
            // sliders, as the layout branch places them.
            this.setMeasuredDimension(width, totalHeight + 3 * spacing);
        } else {
            LayoutUtils.placeWithWidth(headerView, 0, 0, width);

            int hoursTop = headerView.getBottom() + spacing + spacing;
            LayoutUtils.place(hoursPicker, 0, hoursTop);
            LayoutUtils.placeBelow(minutesPicker, hoursPicker, spacing);
        }
    }

    @Override
    public final void layoutContent(int width, int height) {
        layoutOrMeasure(width, false);
    }

    @Override
    public final void measureContent(int width, int height, int widthSpec, int heightSpec) {
        layoutOrMeasure(width, true);
    }
}
