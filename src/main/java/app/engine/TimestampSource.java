package app.engine;

/**
 * A source of timestamps with no stated unit.
 */
public interface TimestampSource {
	/**
	 * @return a timestamp.
	 */
	long getTimestamp();
}
