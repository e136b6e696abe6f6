package app.engine;

/**
 * A class-specific endpoint descriptor.
 */
public class EndpointChunk extends ByteChunk {
	/**
	 * Wraps a descriptor starting at the given offset of the buffer.
	 */
	public EndpointChunk(byte[] buffer, int offset) {
		super(buffer, offset);
	}
}
