package app.libversion;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds a string of library versions from a fixed set and the shared registry.
 */
public class UserAgentPublisher implements UserAgentSource {
    /** Concatenated library versions. */
    public final String versions;

    /** Global library versions registry. */
    public final LibraryVersionRegistry registry;

    public UserAgentPublisher(Set<LibraryVersion> globalVersions, LibraryVersionRegistry registry) {
        // The fixed set is formatted once here, so later changes to that set never reach the user
        // agent.
        this.versions = formatVersions(globalVersions);
        this.registry = registry;
    }

    /** Formats the set of versions as: 'name/version [name/version [...]]'. */
    public static String formatVersions(Set<LibraryVersion> versions) {
        StringBuilder versionsBuilder = new StringBuilder();
        // A space is appended only between entries, so an empty set gives "" and one entry has no
        // trailing space.
        for (Iterator<LibraryVersion> i = versions.iterator(); i.hasNext(); ) {
            LibraryVersion version = i.next();
            versionsBuilder.append(version.getLibraryName()).append('/')
                    .append(version.getVersion());
            if (i.hasNext()) {
                versionsBuilder.append(' ');
            }
        }
        return versionsBuilder.toString();
    }

    /** Returns the current value of the User-Agent as a string */
    @Override
    public String getUserAgent() {
        Set<LibraryVersion> libraries;
        // Holding the registry set's lock only while wrapping it; the wrapper is a view, not a
        // copy, so later reads see concurrent changes.
        synchronized (registry.libraries) {
            libraries = Collections.unmodifiableSet(registry.libraries);
        }
        if (libraries.isEmpty()) {
            return versions;
        } else {
            String currentLibraries;
            synchronized (registry.libraries) {
                currentLibraries = formatVersions(Collections.unmodifiableSet(registry.libraries));
            }
            // With registry entries, the result is the fixed versions, a space, then the registry
            // versions, e.g. "a/1 b/2".
            return versions + ' ' + currentLibraries;
        }
    }
}
