package app.engine;

import java.util.LinkedList;

/**
 * Base for dispatching MIDI events to registered listeners under a name prefix.
 */
public abstract class EventDispatcher {
    public ListenerRegistry listeners = null;
    public String prefix = "";

    public abstract int getSize();

    public abstract void detach();

    // Notifies listeners keyed by the event value under ever narrower masks,
    // then every wildcard listener.
    public void dispatch(MidiMessage event) {
        // Does nothing until a listener registry is set.
        ListenerRegistry listeners = this.listeners;
        if (listeners != null) {
            String prefix = this.prefix;
            // One key is reused and its hash is changed on each pass.
            ListenerRegistry.ResourceKey key = new ListenerRegistry.ResourceKey(prefix, 0L);
            long resource = 0xffffffffL;
            long masked, previous = -1L;
            do {
                // Passes mask the value with 0xffffffff, 0x00ffffff, 0x0000ffff and so on; a pass
                // that gives the previous key again is skipped.
                masked = key.hash = event.value & resource;
                LinkedList<ListenerRegistry.Listener> matching =
                        masked == previous ? null : listeners.listenersByKey.get(key);
                if (matching != null) {
                    for (ListenerRegistry.Listener rule : matching) {
                        rule.onEvent(prefix, event);
                    }
                }
                // Because the mask only narrows, the loop stops once the masked value reaches 0,
                // after at most five passes.
                previous = masked;
                resource >>= 8;
            } while (masked != 0L);
            // Wildcard listeners run after all keyed matches.
            for (ListenerRegistry.Listener rule : listeners.wildcardListeners) {
                rule.onEvent(prefix, event);
            }
        }
    }
}
