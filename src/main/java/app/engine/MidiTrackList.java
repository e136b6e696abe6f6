package app.engine;

import java.util.ArrayList;

/**
 * A list of {@link SequenceEvent}s.
 */
public class MidiTrackList extends ByteChunk {
	/**
	 * Starts empty; filled by the caller after construction.
	 */
	public ArrayList<SequenceEvent> eventChunks;

	public MidiTrackList(byte[] buffer, int offset) {
		super(buffer, offset);

		eventChunks = new ArrayList<>();
	}
}
