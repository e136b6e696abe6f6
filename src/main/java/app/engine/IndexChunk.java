package app.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Block chunk that holds node values by index and its list of entries.
 */
public class IndexChunk extends BlockChunk {
    public HashMap<Integer, MidiNode> valuesByIndex = new HashMap<>();
    public ArrayList<EntryChunk> tracks = new ArrayList<>();

    public IndexChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
