package app.engine;

/**
 * Node whose status is the unsigned byte at offset 7.
 */
public class LengthChunk extends MidiNode {
    public LengthChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getStatus() {
        return this.readByte(7);
    }

}
