package app.engine;

import java.util.HashMap;

/**
 * A device descriptor with its {@code ConfigurationDescriptor}s keyed by configuration value.
 */
public class DeviceDescriptor extends ByteChunk {
	public HashMap<Integer, ConfigurationDescriptor> configurations;

	public DeviceDescriptor(byte[] buffer, int offset) {
		super(buffer, offset);

		// Starts empty and is filled after construction. Until then, getConfiguration returns null
		// for every value.
		configurations = new HashMap<>();
	}

	/**
	 * Returns null for a configuration value not present.
	 */
	public ConfigurationDescriptor getConfiguration(int value) {
		return configurations.get(value);
	}
}
