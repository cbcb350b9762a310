/*
 * setParameter ignores every parameter here.
 */
package unnamed;

/**
 * Stands in for the native engine library "n2018020": its parameter setter. The stand-in plays
 * no sound, so parameters such as the preamp (10) have nothing to change.
 */
public final class NativeBridge {
    public static NativeBridge instance;

    public void setParameter(int id, int value) {
    }
}
