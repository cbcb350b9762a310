/*
 * Custom view with a slider for the music stream volume, a preamp slider and a row of minus, value
 * and plus buttons. Slider moves arrive in onValueChanged, which either writes the stream volume
 * through AudioManager or stores the preamp and passes it to NativeBridge. Button presses arrive
 * as event 30 in onEvent and go through stepVolume, which spreads the steps across both sliders.
 * formatValue supplies the slider labels, and measureContent and layoutContent stack the rows.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import mdmt.sabp.free.R;

/**
 * Pairs the music-stream volume with a -20..50 dB preamp stored in
 * NativeTable.values[32].
 */
public final class VolumePanel extends BaseCustomView {
    public final TextButton minusButton;
    public final TextButton valueLabel;
    public final TextButton plusButton;
    public final SliderView volumeSlider;
    public final SliderView preampSlider;
    public final AudioManager audioManager;
    public final String dbLabel;

    public VolumePanel(View view) {
        super(view);
        dbLabel = AppGlobals.resources.getString(R.string.db);
        audioManager = (AudioManager) AppGlobals.appContext.getSystemService(Context.AUDIO_SERVICE);
        SliderView s = new SliderView(this, 0, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        s.defaultValue = Integer.MIN_VALUE;
        this.volumeSlider = s;
        s.setTitle(R.string.volume);
        // The volume slider starts at the current stream volume, and the preamp slider at the
        // stored table value.
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        s.beginUpdate();
        s.value = vol;
        s.endUpdate();
        addRow(s);
        s = new SliderView(this, -20, 50);
        this.preampSlider = s;
        s.setTitle(R.string.preamplification);
        int preamp = NativeTable.values[32];
        s.beginUpdate();
        s.value = preamp;
        s.endUpdate();
        addRow(s);
        // U+2212 is the minus sign; the plus button below uses the fullwidth plus U+FF0B.
        minusButton = new TextButton(this, "\u2212", 30.0f);
        TextBuilder tb = TextBuilder.shared;
        tb.appendChar('0');
        tb.appendChar(' ');
        tb.append(dbLabel);
        valueLabel = new TextButton(this, tb.build(), 20.0f);
        // 16 dp of horizontal padding on each side of the label.
        int padding = LayoutUtils.dp(16);
        valueLabel.setPadding(padding, 0, padding, 0);
        plusButton = new TextButton(this, "\uff0b", 30.0f);
    }

    @Override
    public void onEvent(int event, Object w) {
        // Event 24 resyncs the volume slider from AudioManager and passes false to setValue, while
        // the button paths pass true.
        if (event == 24) {
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSlider.setValue(vol, false);
            return;
        }
        if (event == 30) {
            if (w == minusButton) {
                stepVolume(false);
                return;
            }
            if (w == plusButton) {
                stepVolume(true);
                return;
            }
            // Event 30 from any source other than the two step buttons resets the preamp to 0.
            preampSlider.setValue(0, true);
            return;
        }
        if (event != 32) {
            return;
        }
        // Event 32 saves state through Notifier.saveState(false).
        Notifier.saveState(false);
    }

    @Override
    public String formatValue(SliderView v, int val) {
        TextBuilder tb = TextBuilder.shared;
        // Preamp label examples: -5 gives a minus sign, one figure space and 5 dB; 0 gives two
        // figure spaces and 0 dB; 25 gives +25 dB. The padding keeps signed and unsigned values
        // the same width.
        if (v != volumeSlider) {
            if (val < 0) {
                tb.appendChar('\u2212');
                val = -val;
            } else if (val != 0) {
                tb.appendChar('+');
            }
            if (Math.abs(val) < 10) {
                tb.appendChar('\u2007');
                if (val == 0) {
                    tb.appendChar('\u2007');
                }
            }
            tb.appendInt(val);
            tb.appendChar(' ');
            tb.append(dbLabel);
            return tb.build();
        }
        // Volume labels pad one-digit values with one figure space.
        if (val < 10) {
            tb.appendChar('\u2007');
        }
        tb.appendInt(val);
        return tb.build();
    }

    @Override
    public void onValueChanged(SliderView v, int value) {
        if (v == volumeSlider) {
            try {
                // Flag 0 sets the volume without showing the system volume UI. Any exception is
                // swallowed.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            } catch (Exception ignored) {
            }
        } else {
            // The preamp is written to NativeTable.values[32] and sent to NativeBridge as
            // parameter 10, then UI event 4 is posted.
            NativeTable.values[32] = value;
            NativeBridge.instance.setParameter(10, value);
            UiEvents.post(4, null);
        }
    }

    @Override
    public void layoutContent(int w, int h) {
        // Rows: 16 dp top padding, the volume slider, a 16 dp gap, the preamp slider, another 16
        // dp gap, then the button row. The buttons are squares of their measured height. The label
        // is centred horizontally in w and vertically within the row, and the plus button sits 16
        // dp from the right edge.
        int padding = LayoutUtils.dp(16);
        int top = padding;
        View child = volumeSlider;
        int left = padding;
        int right = left + child.getMeasuredWidth();
        int bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
        top = bottom + padding;
        child = preampSlider;
        right = left + child.getMeasuredWidth();
        bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
        top = bottom + padding;
        child = minusButton;
        int size = child.getMeasuredHeight();
        right = left + size;
        bottom = top + size;
        child.layout(left, top, right, bottom);
        int rowTop = top;
        int rowBottom = bottom;
        child = valueLabel;
        left = (w >>> 1) - (child.getMeasuredWidth() >>> 1);
        top = ((size - child.getMeasuredHeight()) >>> 1) + rowTop;
        right = left + child.getMeasuredWidth();
        bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
        left = w - size - padding;
        right = w - padding;
        child = plusButton;
        child.layout(left, rowTop, right, rowBottom);
    }

    @Override
    public void measureContent(int w, int h, int desiredWidth, int desiredHeight) {
        // 32 dp covers 16 dp on each side, so both sliders get exactly w − 32 dp.
        int padding = LayoutUtils.dp(32);
        int sliderSpec = (w - padding) | View.MeasureSpec.EXACTLY;
        volumeSlider.measure(sliderSpec, 0);
        preampSlider.measure(sliderSpec, 0);
        int top = volumeSlider.getMeasuredHeight();
        // Height is the two sliders, plus 32 dp, 16 dp and 24 dp of spacing, plus the 70 dp button
        // row.
        top = top + padding + (int) (LayoutUtils.density * 16.0f);
        top += preampSlider.getMeasuredHeight();
        top += LayoutUtils.dp(24);
        int buttonSize = LayoutUtils.dp(70);
        int buttonSpec = buttonSize | View.MeasureSpec.EXACTLY;
        TextButton button = minusButton;
        button.measure(buttonSpec, buttonSpec);
        button = plusButton;
        button.measure(buttonSpec, buttonSpec);
        int labelHeightSpec = LayoutUtils.dp(50) | View.MeasureSpec.EXACTLY;
        button = valueLabel;
        // Unspecified width lets the label size to its text; the height is exactly 50 dp.
        button.measure(0, labelHeightSpec);
        setMeasuredDimension(w, top + buttonSize);
    }

    /**
     * Each press moves one step. Going up, the preamp is raised first while the stream is at 1 and
     * the preamp is negative; otherwise the stream rises to its max, and after that the preamp
     * climbs to its max. Going down mirrors this: a positive preamp is lowered first while the
     * stream is at max, then the stream drops to no lower than 1, then the preamp falls to its
     * min. For example, with max 15, stream 15 and preamp +3, minus gives +2.
     */
    public void stepVolume(boolean up) {
        int maxVolume;
        SliderView vol = volumeSlider;
        SliderView pre = preampSlider;
        // Reads the live stream volume rather than the slider value, so changes made elsewhere are
        // taken into account.
        int vs = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = vol.max;
        int ps = pre.value;
        if (up) {
            if (vs == 1 && ps < 0) {
                pre.setValue(ps + 1, true);
                return;
            }
            if (vs < maxVolume) {
                vol.setValue(vs + 1, true);
                return;
            } else {
                if (ps < pre.max) {
                    pre.setValue(ps + 1, true);
                    return;
                }
                return;
            }
        }
        if (vs == maxVolume && ps > 0) {
            pre.setValue(ps - 1, true);
        } else if (vs > 1) {
            vol.setValue(vs - 1, true);
        } else if (ps > pre.min) {
            pre.setValue(ps - 1, true);
        }
    }
}
