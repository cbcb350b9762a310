/*
 * Fills a 28-slot table once when the class loads; the indices left unassigned stay 0.
 */
package unnamed;

/**
 * The seek buttons' skips, as PlaybackEngine.handleAction codes (seconds, 32767 next, -32768
 * previous): 4..7 the notification's four buttons, 25 the 4x1 widget's, 26 and 27 the 4x2
 * widget's two.
 */
public final class Labels {
    public static final int[] seekLabels = new int[28];

    static {
        // Negative values skip backwards, so -30 rewinds thirty seconds.
        seekLabels[4] = -30;
        seekLabels[5] = -10;
        seekLabels[6] = 10;
        seekLabels[7] = 30;
        seekLabels[25] = -30;
        seekLabels[26] = -30;
        seekLabels[27] = 30;
    }
}
