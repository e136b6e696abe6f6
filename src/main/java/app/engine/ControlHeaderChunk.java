package app.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Audio control header that holds units by id and its list of streaming interfaces.
 */
public class ControlHeaderChunk extends BlockChunk {
    /**
     * Keyed by unit id, so putting a unit with an existing id replaces the earlier one.
     */
    public HashMap<Integer, UnitChunk> units = new HashMap<>();
    public ArrayList<InterfaceDescriptor> streamingInterfaces = new ArrayList<>();

    public ControlHeaderChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
