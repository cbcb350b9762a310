package unnamed;

/**
 * Holder of the native engine's player table.
 */
public final class Settings {
    /**
     * Holds the single NativeTable that the native engine's players use, made when the class
     * loads.
     */
    public static final NativeTable nativeTable = new NativeTable();
}
