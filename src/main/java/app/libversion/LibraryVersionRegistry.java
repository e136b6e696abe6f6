package app.libversion;

import java.util.HashSet;
import java.util.Set;

/**
 * A public registry for all known library versions.
 */
public class LibraryVersionRegistry {

    /** Contains all libraries that have been registered globally. */
    public final Set<LibraryVersion> libraries = new HashSet<>();

    /** The shared instance, created on first use. */
    public static volatile LibraryVersionRegistry instance;
}
