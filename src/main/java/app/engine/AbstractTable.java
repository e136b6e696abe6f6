/*
 * Abstract chunk that adds a map of chunks keyed by index, plus size, value and offset accessors
 * that each subclass defines.
 */
package app.engine;

import java.util.HashMap;

public abstract class AbstractTable extends AbstractChunk {
    public HashMap<Integer, AbstractChunk> entriesByIndex = new HashMap<>();

    public AbstractTable(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    public abstract int getSize();

    public abstract int getValueAt(int index);

    public abstract int getOffsetAt(int index);
}
