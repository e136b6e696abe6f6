/*
 * Reads a chunk as a list of one-byte items: the count comes from byte 4, and item i is data[5 +
 * i].
 */
package app.engine;

public class SelectorUnitChunk extends ContainerChunk {
    
    public SelectorUnitChunk(byte[] bytes, int fileOffset) {
        super(bytes, fileOffset);
    }

    @Override
    public int getItemCount() {
        return readByte(4);
    }

    @Override
    public int getItemAt(int offset) {
        offset += 5;
        return data[offset];
    }
}
