/*
 * Container chunk whose items start at byte 7 of its data and whose item count is fixed at six.
 */
package app.engine;

public class ExtensionUnitChunk extends ContainerChunk {
    public ExtensionUnitChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getItemAt(int i) {
        return data[i + 7];
    }

    @Override
    public int getItemCount() {
        return 6;
    }
}
