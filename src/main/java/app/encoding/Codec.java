/*
 * Marker interface with a type parameter and no methods of its own.
 */
package app.encoding;

public interface Codec<T> {
}
