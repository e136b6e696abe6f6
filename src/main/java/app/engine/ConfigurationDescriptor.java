package app.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Holds {@link InterfaceDescriptor}s keyed by interface number and alternate setting,
 * plus a list of {@link InterfaceAssociation}s.
 */
public class ConfigurationDescriptor extends ByteChunk {
	/**
	 * Key is the interface number, then the alternate setting.
	 */
	public HashMap<Integer, HashMap<Integer, InterfaceDescriptor>> interfaces;

	/** The interface associations of the configuration. */
	public ArrayList<InterfaceAssociation> associations;

	public ConfigurationDescriptor(byte[] buffer, int offset) {
		super(buffer, offset);

		// Both start empty and are filled after construction. Until then, getInterface throws for
		// every number.
		interfaces = new HashMap<>();
		associations = new ArrayList<>();
	}

	/**
	 * Throws NullPointerException if no interface has the number; returns null when only the
	 * alternate setting is missing.
	 */
	public InterfaceDescriptor getInterface(int number, int alternateSetting) {
		HashMap<Integer, InterfaceDescriptor> map = interfaces.get(number);
		Objects.requireNonNull(map);
		return map.get(alternateSetting);
	}
}
