package top.norretor.ser.lang;

/**
 * Final class with only a private constructor, so it cannot be instantiated.
 */
public final class BuilderManager {
    private BuilderManager() {
    }
}
