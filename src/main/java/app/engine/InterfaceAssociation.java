package app.engine;

import java.util.HashMap;

/**
 * Interface association that holds its interfaces keyed by number, filled after construction.
 */
public class InterfaceAssociation extends ByteChunk {
    /**
     * One descriptor per number, so putting another with the same number replaces it.
     */
    public HashMap<Integer, InterfaceDescriptor> interfaces = new HashMap<>();

    public InterfaceAssociation(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
