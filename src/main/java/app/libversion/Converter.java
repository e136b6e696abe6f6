package app.libversion;

/**
 * Converts a value into a version string.
 */
public interface Converter<T> {
    /**
     * Returns the version string derived from the given value.
     */
    String convert(T value);
}
