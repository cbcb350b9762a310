/*
 * Looks up a seek button's skip value in Labels.seekLabels and formats it with its unit through
 * TextBuilder.label.
 */
package unnamed;

/**
 * Spoken descriptions of the seek buttons for accessibility services.
 */
public final class LabelDescriptions {
    /** The label of seek button index with its unit: "−30s" rather than "−30". */
    public static String describe(int index, TextBuilder textBuilder) {
        return textBuilder.label(Labels.seekLabels[index], true);
    }
}
