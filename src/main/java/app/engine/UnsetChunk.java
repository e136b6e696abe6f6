package app.engine;

/**
 * Placeholder node whose status is always -1.
 */
public class UnsetChunk extends MidiNode {
    public UnsetChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getStatus() {
        return -1;
    }

}
