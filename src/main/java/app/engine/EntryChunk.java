package app.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry chunk holding child descriptors and tags keyed by index.
 */
public class EntryChunk extends ByteChunk {
    public ArrayList<MetaEvent> children = new ArrayList<>();
    public HashMap<Integer, MidiTrackList> tagsByIndex = new HashMap<>();

    public EntryChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    /**
     * Unsigned count at byte 2; 0 if the chunk is shorter.
     */
    public int getCount() {
        return readByte(2);
    }

    public int getKind() {
        return readByte(6);
    }

}
