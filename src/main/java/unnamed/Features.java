/*
 * Reads and writes single bits of settings slot 0 and saves the settings on every change.
 * stateFlags uses the same one-bit-per-flag layout but is never saved.
 */
package unnamed;

/**
 * Feature flags, bit n of settings slot 0 (saved with the settings). Features: 0 night theme,
 * 3 pause on headset unplug, 5 resume on headset plug, 7 source scanning, 9 auto-timer pause
 * state, 10 media keys while in the background, 12 don't show the process-death message, 14 back
 * to the system, 15 autoplay on start, 16 media-style notification.
 */
public final class Features {
    // Runtime state bits, not saved.
    public static int stateFlags;

    public static boolean isEnabled(int feature) {
        // Feature 5, for example, tests the mask 1 << 5 = 32.
        return (NativeTable.values[0] & (1 << feature)) != 0;
    }

    public static void setEnabled(int feature, boolean enabled) {
        if (enabled) NativeTable.values[0] |= 1 << feature;
        else NativeTable.values[0] &= ~(1 << feature);
        Log.saveSettings();
    }

    public static void setStateFlag(int flag, boolean set) {
        if (set) stateFlags |= 1 << flag;
        else stateFlags &= ~(1 << flag);
    }
}
