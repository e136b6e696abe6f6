package app.engine;

import java.util.HashMap;

/**
 * Chunk that holds its entries keyed by index, filled after construction.
 */
public class TrackMapChunk extends ByteChunk {
    public HashMap<Integer, EntryChunk> tracksByIndex = new HashMap<>();

    public TrackMapChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
