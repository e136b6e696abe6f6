package app.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Holds {@link EntryChunk}s keyed by type and number index,
 * plus a list of {@link TrackMapChunk}s.
 */
public class ChannelMap extends ByteChunk {
	/**
	 * Key is type, then number index.
	 */
	public HashMap<Integer, HashMap<Integer, EntryChunk>> eventsByKey;

	/** The raw entries of the ChannelMap. */
	public ArrayList<TrackMapChunk> entries;

	public ChannelMap(byte[] buffer, int offset) {
		super(buffer, offset);

		eventsByKey = new HashMap<>();
		entries = new ArrayList<>();
	}

	/**
	 * Throws NullPointerException if no entries exist for the type; returns null when only the
	 * number index is missing.
	 */
	public EntryChunk getEvent(int type, int numberIndex) {
		HashMap<Integer, EntryChunk> map = eventsByKey.get(type);
		Objects.requireNonNull(map);
		EntryChunk event = map.get(numberIndex);
		return event;
	}
}
