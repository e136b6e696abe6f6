package app.engine;

/**
 * A native audio callback, known to the native code by its handle.
 */
public interface AudioCallback {
	/**
	 * @return the native handle.
	 */
	long getHandle();
}
