/*
 * Parses one MIDI message from a byte array into a copied byte slice (data) and a packed long key
 * (value). The upper bits of the status byte, masked to 0–7, pick a type group. Groups 0–3 and 6
 * copy three bytes and groups 4 and 5 copy two. Group 7 uses the low nibble to size a system
 * message, or scans a sysex up to its 0xF7 terminator. The long-header constructor unpacks the
 * same key that readThreeByteValue packs, so a stored key can be turned back into a message.
 */
package app.engine;

import java.util.Arrays;

public class MidiMessage {
    
    /**
     * Source port, which fills the lowest byte of the packed key.
     */
    public int port;
    
    public byte[] data;
    /**
     * Key that packs the message bytes above the port, or -1 for sysex and one-byte system
     * messages, which carry no key.
     */
    public long value;
    
    public MidiMessage(int port, byte[] rawMessage, int offset, int limit) {
        parse(port, rawMessage, offset, limit);
    }
    
    
    
    /**
     * Low nibble of the status byte; for system messages this is the sub-code rather than a
     * channel.
     */
    public int getChannel() {
        return data[0] & 0x0f;
    }
    
    /**
     * Returned as a signed byte, or -1 when the message is only a status byte.
     */
    public int getData1() {
        if (data.length > 1) {
            return data[1];
        } else {
            return -1;
        }
    }
    
    public int getData2() {
        if (data.length > 2) {
            return data[2];
        } else {
            return -1;
        }
    }
    
    public MidiMessageType getType() {
        // The shift and mask drop the top status bit, so note-on 0x90 gives (0x90 >> 4) & 0x07 =
        // 1.
        final int typeCode = (data[0] >> 4) & 0x07;
        return MidiMessageType.fromCode(typeCode);
    }

    public final void readTwoByteValue(byte[] rawMessage, int offset) {
        // Copies exactly two bytes whatever the caller's limit; Arrays.copyOfRange pads with zeros
        // when the array is shorter.
        data = Arrays.copyOfRange(rawMessage, offset, offset + 2);
        // Status byte goes in bits 8–15, the first data byte in bits 16–23 and the port in the low
        // byte; program change 0xC0, 0x05 on port 2 gives 0x05C002.
        value = ((data[1] & 0xff) << 16) | ((data[0] & 0xff) << 8) | port;
    }

    public final void readThreeByteValue(byte[] rawMessage, int offset) {
        data = Arrays.copyOfRange(rawMessage, offset, offset + 3);
        // Example: note-on 0x90, 0x3C, 0x64 on port 1 gives 0x643C9001.
        value = ((data[2] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[0] & 0xff) << 8) | port;
    }

    public void parse(int port, byte[] rawMessage, int offset, int limit) {
        this.port = port;

        // Read from rawMessage, because data has not been set for this message yet.
        final int statusCode = (rawMessage[offset] >> 4) & 0x07;
        switch (statusCode) {

            case 0:
                // note-off
            case 1:
                // note-on
            case 2:
                // key pressure
            case 3:
                // control change
            case 6:
                // pitch-bend
                readThreeByteValue(rawMessage, offset);
                break;

            case 4:
                // program change
            case 5:
                // channel pressure
                readTwoByteValue(rawMessage, offset);
                break;

            case 7:
                final int rawCode = rawMessage[offset] & 0x0f;
                switch (rawCode) {
                    case 1:
                        // time code quarter frame (2 bytes)
                    case 3:
                        // song select (2 bytes)
                        readTwoByteValue(rawMessage, offset);
                        break;

                    case 2:
                        // song position pointer (3 bytes)
                        readThreeByteValue(rawMessage, offset);
                        break;

                    case 0:
                        // sysex
                        int sysexOffset = offset + 1;
                        while (sysexOffset < limit) {
                            if ((rawMessage[sysexOffset++] & 0xff) == 0xf7) {
                                break;
                            }
                        }

                        data = Arrays.copyOfRange(rawMessage, offset, sysexOffset);
                        value = -1;
                        break;

                    default:
                        // Other system sub-codes keep just the status byte.
                        data = Arrays.copyOfRange(rawMessage, offset, offset + 1);
                        value = -1;
                        break;
                }
                
                
                break;
        }
    }
    
    @Override
    public String toString() {
        // Example: port 1, channel 0 and first data byte 60 give "1/<type>/0/60"; system messages
        // stop after the channel part.
        String result = Integer.toString(port) + "/" + getType().toString() + "/" + getChannel();
        if (getType() == MidiMessageType.SystemMessage) {
            return result;
        }
        
        if (data.length > 1) {
            result += "/" + getData1();
        }
        
        return result;
    }
    
    public MidiMessage(long midiHeader) {
        // Unpacks the header little-endian, so 0x643C9001 gives bytes 01 90 3C 64. Byte 0 becomes
        // the port and parsing starts at index 1, which reverses readThreeByteValue.
        byte[] data = new byte[4];
        for (int i = 0; i < 4; ++i) {
            data[i] = (byte)(midiHeader & 0xff);
            midiHeader = midiHeader >> 8;
        }
        
        parse(data[0], data, 1, 3);
    }
    
    public MidiMessage(int port, MidiMessageType type, int channel, int data1, int data2) {
        
        // The channel is ORed in unmasked, so it must be 0–15 to keep out of the type bits; data1
        // and data2 are cut to their low eight bits.
        this.port = port;
        // the status byte holds the type's code and the channel (a system message's sub-code)
        byte[] raw = {(byte) (0x80 | (type.code << 4) | channel), (byte) data1, (byte) data2};
        
        // grouped by the type's ordinal: 4 and 5 are two-byte messages, 7 is a system message
        switch (type.ordinal()) {
            case 4:
            case 5:
                // Two-byte types drop data2.
                readTwoByteValue(raw, 0);
                break;
                
            case 7:
                switch (channel) {
                    case 1:
                        // time code quarter frame (2 bytes)
                    case 3:
                        // song select (2 bytes)
                        readTwoByteValue(raw, 0);
                        break;

                    case 2:
                        // song position pointer (3 bytes)
                        readThreeByteValue(raw, 0);
                        break;
                        
                    default:
                        // Only the status byte is kept.
                        data = Arrays.copyOf(raw, 1);
                        value = -1;
                        break;
                }
                
                break;

            default:
                // Every other type builds a three-byte message.
                readThreeByteValue(raw, 0);
                break;
        }
        
    }
}
