package app.encoding.runtime.spi;

/**
 * Marks a class as a component of the encoding runtime.
 */
public interface Component {
}
