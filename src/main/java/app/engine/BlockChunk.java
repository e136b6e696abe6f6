/*
 * Descriptor chunk subtype that only passes its bytes and offset upward.
 */
package app.engine;

public class BlockChunk extends DescriptorChunk {
    public BlockChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
