package app.engine;

/**
 * Sequence event with no fields of its own.
 */
public class ExtraChunk extends SequenceEvent {
    public ExtraChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
    }
}
