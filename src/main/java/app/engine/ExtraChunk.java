package app.engine;

/**
 * Endpoint descriptor of another class with no fields of its own.
 */
public class ExtraChunk extends EndpointChunk {
    public ExtraChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
