package app.engine;

/**
 * MIDI IN jack whose id is the unsigned byte at offset 4.
 */
public class MidiInJackChunk extends AbstractChunk {
    public MidiInJackChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    public int getId() {
        return readByte(4);
    }
}
