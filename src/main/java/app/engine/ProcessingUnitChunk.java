/*
 * Container chunk whose item count is byte 6 of its data and whose items start at byte 7.
 */
package app.engine;

public class ProcessingUnitChunk extends ContainerChunk {
    public ProcessingUnitChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getItemAt(int i) {
        return data[i + 7];
    }

    @Override
    public int getItemCount() {
        return this.readByte(6);
    }
}
