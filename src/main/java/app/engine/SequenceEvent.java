package app.engine;

/**
 * A midi event in a flat sequence like a track.
 */
public class SequenceEvent extends ByteChunk {
	/**
	 * Wraps an event starting at the given offset of the buffer.
	 */
	public SequenceEvent(byte[] buffer, int offset) {
		super(buffer, offset);
	}
}
