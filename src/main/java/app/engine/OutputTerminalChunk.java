package app.engine;

/**
 * Output terminal whose source is the unsigned byte at offset 7.
 */
public class OutputTerminalChunk extends UnitChunk {
    public OutputTerminalChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getSourceId() {
        return this.readByte(7);
    }

}
