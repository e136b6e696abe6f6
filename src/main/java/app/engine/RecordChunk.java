package app.engine;

/**
 * Sequence event with no fields of its own.
 */
public class RecordChunk extends SequenceEvent {
    public RecordChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
