package app.engine;

/**
 * Node whose status is the unsigned byte at offset 4.
 */
public class PositionChunk extends MidiNode {
    public PositionChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getStatus() {
        return this.readByte(4);
    }

}
