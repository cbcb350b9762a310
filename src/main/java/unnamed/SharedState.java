package unnamed;

/**
 * Object shared with the open activity; cleared when it is destroyed.
 */
public final class SharedState {
    /**
     * A single static slot for an object handed to the open activity.
     */
    public static Object current;
}
