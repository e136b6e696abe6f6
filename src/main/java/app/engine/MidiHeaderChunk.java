/*
 * A block chunk holding a map of jack chunks keyed by integer, which starts empty.
 */
package app.engine;

import java.util.HashMap;

public class MidiHeaderChunk extends BlockChunk {
    public HashMap<Integer, AbstractChunk> jacks = new HashMap<>();

    public MidiHeaderChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
