package app.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface descriptor holding its class-specific descriptors and its endpoints keyed by address.
 */
public class InterfaceDescriptor extends ByteChunk {
    public ArrayList<DescriptorChunk> children = new ArrayList<>();
    /**
     * Keyed by endpoint address, so a second endpoint with the same address replaces the first.
     */
    public HashMap<Integer, EndpointDescriptor> endpoints = new HashMap<>();

    public InterfaceDescriptor(final byte[] bytes, int offset) {
        super(bytes, offset);
    }

    /**
     * Unsigned interface number at byte 2; 0 if the chunk is shorter.
     */
    public int getNumber() {
        return readByte(2);
    }

    public int getSubclass() {
        return readByte(6);
    }

}
