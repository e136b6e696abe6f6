package app.engine;

import java.util.HashMap;

/**
 * A collection of {@code ChannelMap}s keyed by track index.
 */
public class MidiFile extends ByteChunk {
	public HashMap<Integer, ChannelMap> tracks;

	public MidiFile(byte[] buffer, int offset) {
		super(buffer, offset);

		tracks = new HashMap<>();
	}

	/**
	 * Returns null for a track index not present.
	 */
	public ChannelMap getTrack(int trackIndex) {
		return tracks.get(trackIndex);
	}
}
