package app.engine;

/**
 * Block chunk that carries one MidiNode value, set after construction.
 */
public class TreeChunk extends BlockChunk {
    public MidiNode value;
    public TreeChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
