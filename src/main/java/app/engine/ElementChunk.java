package app.engine;

/**
 * MIDI element laid out with its size at byte 5, its id at byte 4 and values two bytes apart.
 */
public class ElementChunk extends AbstractTable {
    public ElementChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    /**
     * Read from byte 5, right after the id at byte 4. MidiOutJackChunk keeps the same order one
     * byte earlier.
     */
    @Override
    public int getSize() {
        return readByte(5);
    }

    public int getId() {
        return readByte(4);
    }

    @Override
    public int getValueAt(int index) {
        // Index 0 reads byte 6 and index 1 reads byte 8.
        return readByte(index * 2 + 6);
    }

    @Override
    public int getOffsetAt(int index) {
        // Entries here are seven bytes apart, so index 1 reads byte 9.
        return readByte(index * 7 + 2);
    }
}
