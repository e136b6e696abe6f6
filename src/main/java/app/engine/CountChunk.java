package app.engine;

/**
 * Chunk whose count is the unsigned byte at offset 4.
 */
public class CountChunk extends AbstractChunk {
    public CountChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    public int getCount() {
        return readByte(4);
    }
}
