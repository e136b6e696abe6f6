package app.engine;

/**
 * MIDI OUT jack laid out with its size at byte 4, its id at byte 3 and values two bytes apart.
 */
public class MidiOutJackChunk extends AbstractTable {
    public MidiOutJackChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getSize() {
        // Read from byte 4, right after the id at byte 3. ElementChunk keeps this order one byte
        // later.
        return readByte(4);
    }

    public int getId() {
        return readByte(3);
    }

    @Override
    public int getValueAt(int index) {
        // Index 0 reads byte 5 and index 1 reads byte 7.
        return readByte(index * 2 + 5);
    }

    @Override
    public int getOffsetAt(int index) {
        // Entries here are six bytes apart, so index 1 reads byte 8.
        return readByte(index * 6 + 2);
    }
}
