/*
 * A component factory that builds a UserAgentPublisher from every LibraryVersion in the container
 * and a single shared LibraryVersionRegistry.
 */
package app.libversion;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

/**
 * Creates a {@link UserAgentPublisher} from the registered {@link LibraryVersion}s and the shared
 * {@link LibraryVersionRegistry}.
 */
public final class UserAgentPublisherFactory implements ComponentFactory {
    public static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    @Override
    public final Object create(ComponentContainer container) {
        Set<LibraryVersion> libraryVersions = container.setOf(LibraryVersion.class);
        // Lazily create the shared registry (double-checked locking).
        LibraryVersionRegistry registry = LibraryVersionRegistry.instance;
        // A volatile read, then a second check under the class lock, creates one registry even
        // when several threads call create at once.
        if (registry == null) {
            synchronized (LibraryVersionRegistry.class) {
                registry = LibraryVersionRegistry.instance;
                if (registry == null) {
                    registry = new LibraryVersionRegistry();
                    LibraryVersionRegistry.instance = registry;
                }
            }
        }
        // Each call returns a new publisher, but all share one registry, so versions added to it
        // later appear in each publisher's user agent.
        return new UserAgentPublisher(
                libraryVersions, registry);
    }
}
