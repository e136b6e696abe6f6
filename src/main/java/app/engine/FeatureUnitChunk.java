package app.engine;

/**
 * Feature unit whose source is the unsigned byte at offset 4.
 */
public class FeatureUnitChunk extends UnitChunk {
    public FeatureUnitChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    @Override
    public int getSourceId() {
        return this.readByte(4);
    }

}
