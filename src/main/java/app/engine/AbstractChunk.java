/*
 * Abstract chunk type that only passes its bytes and offset to BlockChunk.
 */
package app.engine;

public abstract class AbstractChunk extends BlockChunk {
    public AbstractChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
