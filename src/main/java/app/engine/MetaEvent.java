package app.engine;

/**
 * An event in a Midi file.
 */
public class MetaEvent extends ByteChunk {
	/**
	 * Wraps an event starting at the given offset of the buffer.
	 */
	public MetaEvent(byte[] buffer, int offset) {
		super(buffer, offset);
	}
}
