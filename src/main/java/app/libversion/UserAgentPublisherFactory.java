package app.libversion;

import b.b.b.k.e0;
import b.b.b.k.o;
import b.b.b.k.p;

import java.util.Set;

/**
 * Creates a {@link UserAgentPublisher} from the registered {@link LibraryVersion}s and the shared
 * {@link LibraryVersionRegistry}.
 */
public final class UserAgentPublisherFactory implements p {
    public static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    @Override
    public final Object a(o container) {
        // The container must be an e0; any other o implementation fails this cast with a
        // ClassCastException.
        Set<LibraryVersion> libraryVersions = ((e0) container).c(LibraryVersion.class);
        // Lazily create the shared registry (double-checked locking).
        LibraryVersionRegistry registry = LibraryVersionRegistry.instance;
        // The second null check inside the lock stops two threads that both saw null from each
        // creating a registry; instance is volatile so the published object is seen fully built.
        if (registry == null) {
            synchronized (LibraryVersionRegistry.class) {
                registry = LibraryVersionRegistry.instance;
                if (registry == null) {
                    registry = new LibraryVersionRegistry();
                    LibraryVersionRegistry.instance = registry;
                }
            }
        }
        return new UserAgentPublisher(
                libraryVersions, registry);
    }
}
