package unnamed;

/**
 * The seek buttons' skips, as PlaybackEngine.handleAction codes (seconds, 32767 next, -32768
 * previous): 4..7 the notification's four buttons, 25 the 4x1 widget's, 26 and 27 the 4x2
 * widget's two.
 */
public final class Labels {
    public static final int[] seekLabels = new int[28];

    static {
        int[] labels = seekLabels;
        labels[4] = -30;
        labels[5] = -10;
        labels[6] = 10;
        labels[7] = 30;
        labels[25] = -30;
        labels[26] = -30;
        labels[27] = 30;
    }
}
