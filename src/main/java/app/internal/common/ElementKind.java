package app.internal.common;

/**
 * The kind of element a checked index refers to; its name labels the error.
 */
public enum ElementKind {
}
