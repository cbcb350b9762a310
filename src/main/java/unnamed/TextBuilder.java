/*
 * Builds short UI texts in one StringBuilder: the append methods add pieces, and build() returns
 * the text and empties the buffer, so one text must be finished before the next starts. Times are
 * formatted from ms or from hours and minutes, sizes in binary units with one decimal, and seek
 * labels as signed seconds.
 */
package unnamed;

import java.text.DecimalFormatSymbols;

/**
 * Reusable text buffer: the append methods add to it, and build() returns the text and empties
 * it. shared serves the main thread.
 */
public final class TextBuilder {
    public static TextBuilder shared = new TextBuilder(256);
    // Unit letters from R.string.sb_len_modifiers: 0..5 byte sizes (B, K, M, G, T, P), 6 minutes,
    // 7 hours.
    public static char[] lengthModifiers = new char[8];
    // 0 after a locale change: the decimal separator is looked up again.
    public static int localeState;
    public static char decimalSeparator = '.';

    public final StringBuilder text;

    public TextBuilder(int capacity) {
        text = new StringBuilder(capacity);
    }

    public String build() {
        String s = text.toString();
        text.setLength(0);
        return s;
    }

    public void append(String s) {
        text.append(s);
    }

    public void appendChar(char c) {
        text.append(c);
    }

    public void appendInt(int value) {
        text.append(value);
    }

    public void appendResource(int resId) {
        text.append(AppGlobals.resources.getString(resId));
    }

    /** Two digits, zero-padded: 5 gives "05". */
    public String formatPadded(int value) {
        // Values from 10 up are written without padding.
        if (value < 10) text.append('0');
        text.append(value);
        return build();
    }

    /** Hours and minutes as "7:05"; with pad, hours below 10 get a figure space. */
    public void appendTime(int hours, int minutes, boolean pad) {
        // The figure space is as wide as a digit, so " 7:05" lines up with "12:05".
        if (pad && hours < 10) text.append('\u2007');
        text.append(hours).append(':');
        if (minutes < 10) text.append('0');
        text.append(minutes);
    }

    /** A position in ms as h:mm:ss, or m:ss below an hour. */
    public void appendPosition(int ms) {
        // E.g. 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, written "1:02:05";
        // 65000 ms is written "1:05". Negative ms count as 0.
        int seconds = Math.max(0, ms) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) text.append('0');
        }
        text.append(minutes).append(':');
        if (seconds % 60 < 10) text.append('0');
        text.append(seconds % 60);
    }

    public void appendDuration(int ms) {
        appendPosition(ms);
    }

    public void appendUnit(int unit) {
        text.append(lengthModifiers[unit]);
    }

    /** A byte count with one decimal in the largest unit that keeps it below 1024: 1536 is "1.5 K". */
    public void appendSize(long bytes) {
        if (localeState == 0) {
            // The separator is looked up once after each locale change, not on every call.
            decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            localeState = 1;
        }
        int unit = 0;
        // Ten times the bytes keeps one decimal through the shifts: 1536 bytes give 15360, and one
        // shift by 10 gives 15 in unit 1, written "1", the separator and "5". 500 bytes stay in
        // unit 0 and are written whole. Unit 5 is the largest.
        long scaled = bytes * 10;
        while (scaled >= 10240 && unit < 5) {
            scaled >>= 10;
            unit++;
        }
        text.append(scaled / 10);
        if (unit != 0) text.append(decimalSeparator).append(scaled % 10);
        text.append(' ').append(lengthModifiers[unit]);
    }

    /** Text of a seek label: seconds as "−30" or "+10", 32767 next, -32768 previous. */
    public String label(int seconds, boolean withUnit) {
        if (seconds == 32767) return "\u23ed";
        if (seconds == -32768) return "\u23ee";
        // U+2212 is the minus sign, not a hyphen.
        text.append(seconds < 0 ? '\u2212' : '+');
        text.append(Math.abs(seconds));
        if (withUnit) text.append('s');
        return build();
    }

    /** Name of media-session custom action i. */
    public String actionName(int i) {
        text.append(i);
        return build();
    }
}
