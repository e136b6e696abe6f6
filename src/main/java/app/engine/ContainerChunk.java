package app.engine;

import java.util.ArrayList;

/**
 * Node that holds a list of items; its status is its first item.
 */
public abstract class ContainerChunk extends MidiNode {
    public ArrayList<MidiNode> items = new ArrayList<>();

    public ContainerChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getStatus() {
        return getItemAt(0);
    }

    public abstract int getItemAt(int index);

    public abstract int getItemCount();
}
