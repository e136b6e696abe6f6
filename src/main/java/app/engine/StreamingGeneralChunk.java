package app.engine;

/**
 * Block chunk that carries the terminal it links to, set after construction.
 */
public class StreamingGeneralChunk extends BlockChunk {
    /**
     * Stays null until a terminal is linked.
     */
    public UnitChunk terminal;
    public StreamingGeneralChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
