package app.engine;

import java.util.HashMap;

public class CueMapChunk extends BlockChunk {
    public HashMap<Integer, AbstractChunk> cuesByIndex = new HashMap<>();

    public CueMapChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

}
