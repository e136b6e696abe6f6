package app.engine;

import java.util.ArrayList;

/**
 * Node that holds a list of items; its source is its first item.
 */
public abstract class ContainerChunk extends UnitChunk {
    public ArrayList<UnitChunk> items = new ArrayList<>();

    public ContainerChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getSourceId() {
        return getItemAt(0);
    }

    public abstract int getItemAt(int index);

    public abstract int getItemCount();
}
