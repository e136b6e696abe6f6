/*
 * Container chunk whose item count is byte 4 and whose items start at byte 5.
 */
package app.engine;

public class MixerUnitChunk extends ContainerChunk {
    public MixerUnitChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getItemAt(int i) {
        return data[i + 5];
    }

    @Override
    public int getItemCount() {
        return this.readByte(4);
    }
}
