package app.libversion;

/**
 * Defines User-Agent sources.
 */
public interface UserAgentSource {
    /**
     * Returns the current User-Agent text.
     */
    String getUserAgent();
}
