/*
 * Registry of event listeners. listenersByKey holds lists keyed by a name and a numeric hash, and
 * wildcardListeners holds listeners with no key. addListener creates a key's list on first use and
 * ignores a listener already in that list. Keys compare names without regard to case, and hashCode
 * lowercases the text form, so equal keys hash alike.
 */
package app.engine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class ListenerRegistry {
    public HashMap<ResourceKey, LinkedList<Listener>> listenersByKey = new HashMap<>();
    public LinkedList<Listener> wildcardListeners = new LinkedList<>();

    public interface Listener {
        void onEvent(String prefix, MidiMessage event);
    }

    public static class ResourceKey {
        public long hash;
        public String name;

        public ResourceKey(String name, long hash) {

            this.hash = (hash);
            this.name = (name);
        }

        // Parses "<hex hash>@<name>".
        public ResourceKey(String resource) {
            String[] resourcePath = resource.split("@", 2);
            // The part before the first @ is read as hex, so "ff@Deck" gives hash 255 and name
            // Deck; a string with no @ throws ArrayIndexOutOfBoundsException at resourcePath[1].
            hash = Long.parseLong(resourcePath[0], 16);
            name = resourcePath[1];
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ResourceKey)) return false;
            ResourceKey that = (ResourceKey) obj;
            // The name comparison ignores case, as does hashCode.
            return that.name.equalsIgnoreCase(name) && that.hash == hash;
        }

        @Override
        public int hashCode() {
            return toString().toLowerCase(Locale.US).hashCode();
        }

        @Override
        public String toString() {
            // The hash prints as at least eight lowercase hex digits, so hash 255 with name Deck
            // gives "000000ff@Deck".
            return String.format(Locale.US, "%08x", hash) + "@" + name;
        }
    }

    public void addListener(ResourceKey resource, Listener listener) {
        LinkedList<Listener> listeners =
                listenersByKey.get(resource);
        if (listeners == null) {
            listeners = new LinkedList<>();
            listenersByKey.put(resource, listeners);
        }
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

}
