package app.engine;

/**
 * Audio streaming endpoint descriptor with no fields of its own.
 */
public class RecordChunk extends EndpointChunk {
    public RecordChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
