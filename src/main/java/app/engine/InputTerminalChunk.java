package app.engine;

/**
 * Input terminal, whose source is always -1.
 */
public class InputTerminalChunk extends UnitChunk {
    public InputTerminalChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getSourceId() {
        return -1;
    }

}
