package app.engine;

import java.util.ArrayList;

/**
 * An endpoint descriptor with a list of its class-specific {@link EndpointChunk}s.
 */
public class EndpointDescriptor extends ByteChunk {
	/**
	 * Starts empty; filled by the caller after construction.
	 */
	public ArrayList<EndpointChunk> classDescriptors;

	public EndpointDescriptor(byte[] buffer, int offset) {
		super(buffer, offset);

		// Created empty here, so callers can add to it without a null check.
		classDescriptors = new ArrayList<>();
	}
}
