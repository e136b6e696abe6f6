package app.engine;

import java.util.ArrayList;

/**
 * A unit or terminal of an audio control interface with the units it feeds.
 */
public abstract class UnitChunk extends BlockChunk {

	/**
	 * Each unit has its own list. It starts empty and is filled after construction.
	 */
	public ArrayList<UnitChunk> children = new ArrayList<>();

	public UnitChunk(byte[] data, int offset) {
		super(data, offset);
	}

	public abstract int getSourceId();

	/**
	 * The id comes from the byte at offset 3 of this chunk.
	 */
	public int getId() { return readByte(3); }
}
