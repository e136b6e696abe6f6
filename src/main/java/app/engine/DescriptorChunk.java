package app.engine;

/**
 * A descriptor that belongs to an interface.
 */
public class DescriptorChunk extends ByteChunk {
	/**
	 * Wraps a descriptor starting at the given offset of the buffer.
	 */
	public DescriptorChunk(byte[] buffer, int offset) {
		super(buffer, offset);
	}
}
