/*
 * Descriptor chunk subtype that only passes its bytes and offset upward.
 */
package app.engine;

public class PlainChunk extends DescriptorChunk {
    public PlainChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
