package app.engine;

import java.util.ArrayList;

/**
 * A node of parsed Midi data with child nodes.
 */
public abstract class MidiNode extends BlockChunk {

	public ArrayList<MidiNode> children = new ArrayList<>();

	public MidiNode(byte[] data, int offset) {
		super(data, offset);
	}

	public abstract int getStatus();

	/**
	 * The channel comes from the byte at offset 3 of this chunk.
	 */
	public int getChannel() { return readByte(3); }
}
