/*
 * Represents one MIDI-streaming IN endpoint of a USB device, identified by the configuration,
 * interface, alternate setting and endpoint address captured when scanDevices finds it.
 * attachDevice looks up its descriptors in the parsed tree and opens a native reader with this
 * object as the callback; the reader delivers raw packets to onReceived. onReceived splits them
 * into 4-byte packets and dispatches MidiMessage events, joining multi-packet messages per high
 * nibble. close, release and getSize expose its state to UsbManager.
 */
package com.calnedex.fresher;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.SparseArray;

import androidx.annotation.Keep;

import app.engine.ConfigurationDescriptor;
import app.engine.DescriptorChunk;
import app.engine.DeviceDescriptor;
import app.engine.EndpointDescriptor;
import app.engine.EventDispatcher;
import app.engine.InterfaceDescriptor;
import app.engine.MidiHeaderChunk;
import app.engine.MidiMessage;
import app.engine.UsbPort;

import java.nio.ByteBuffer;

public class UsbMidiInStream extends EventDispatcher implements UsbPort, JNICallbackInterface{
	public static native long nativeCreateMidiInHandle(
			UsbMidiInStream cb, long dev, int interfaceId, int alternateSetting,
			int endpoint, int maxPacketSize);
	public static native void nativeRelease(long handle);
	public static native int nativeGetStatus(long handle);
	static {
		System.loadLibrary("native-lib");
	}

	public boolean stopped = false;
	/**
	 * Zero means no native reader is open; release resets it to zero.
	 */
	public long nativeHandle = 0;
	/**
	 * Keyed by each packet's high nibble, so multi-packet messages on different keys are built
	 * separately.
	 */
	public SparseArray<ByteBuffer> partialBuffers = new SparseArray<>();

	// State identifying stream on USB device
	public UsbManager.DeviceState device;
	public int configurationId;
	public int interfaceId;
	public int alternateSetting;
	public int endpointAddress;
	public long deviceHandle;
	public int maxPacketSize;

	// USB descriptors for capabilities and display naming
	public MidiHeaderChunk midiHeader;
	public InterfaceDescriptor interfaceDescriptor;
	public EndpointDescriptor endpointDescriptor;

	public UsbMidiInStream(UsbManager.DeviceState deviceState,
					UsbConfiguration configuration, UsbInterface iface, UsbEndpoint endpoint) {
		device = deviceState;
		configurationId = configuration.getId();
		interfaceId = iface.getId();
		alternateSetting = iface.getAlternateSetting();
		endpointAddress = endpoint.getAddress();
	}

	@Override
	public UsbManager.DeviceState getDevice() {
		return device;
	}

	@Override
	public void release() {
		if (nativeHandle != 0) {
			nativeRelease(nativeHandle);
		}
		nativeHandle = 0;
	}

	@Override
	public void attachDevice(UsbManager.DeviceState deviceState) {
		stopped = false;
		deviceHandle = deviceState.nativeHandle;
		DeviceDescriptor descriptors = deviceState.descriptors;
		ConfigurationDescriptor map = descriptors.getConfiguration(configurationId);
		// The interface is found by number and alternate setting in the tree built by
		// parseDescriptors.
		interfaceDescriptor = map.getInterface(interfaceId, alternateSetting);
		for (DescriptorChunk c: interfaceDescriptor.children) {
			if (c instanceof MidiHeaderChunk) {
				midiHeader = (MidiHeaderChunk) c;
				break;
			}
		}
		endpointDescriptor = interfaceDescriptor.endpoints.get(endpointAddress);
		// Header fields are read but not used
		midiHeader.readByte(4);
		midiHeader.readByte(3);
		// wMaxPacketSize is the 16-bit value at offset 4 of the endpoint descriptor.
		maxPacketSize = endpointDescriptor.readShort(4);
		nativeHandle = nativeCreateMidiInHandle(this, deviceHandle,
				interfaceId, alternateSetting, endpointAddress, maxPacketSize);
	}

	@Override
	public void close() {
		// Only sets the flag that makes getSize return 0; the native reader stays open until
		// release.
		stopped = true;
	}

	@Override
	public void reset() {

	}

	@Override
	public int getState() {
		return configurationId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UsbMidiInStream) {
			UsbMidiInStream other = (UsbMidiInStream) obj;
			// The device is compared by identity, and the alternate setting is not part of the
			// comparison.
			return (device ==  other.device
					& configurationId == other.configurationId
					& interfaceId == other.interfaceId
					& endpointAddress == other.endpointAddress);
		}
		return super.equals(obj);
	}

	@Override
	public int getSize() {
		// Returns 0 when stopped, 1 when not yet opened, otherwise whatever the native status call
		// returns.
		if (stopped)
			return 0;
		if (nativeHandle == 0)
			return 1;
		return nativeGetStatus(nativeHandle);
	}

	@Override
	public void detach() {
		// Goes through the shared UsbManager so attachedStreams stays in step and the device is
		// released when this was the last stream.
		UsbManager.getInstance().detachStream(this);
	}

	@Override
	public void JNICallback(int reason) {
	}

	@Keep public void onReceived(byte[] buffer) {

        int i = 0;
        for (; i < buffer.length; i += 4) {
            int CIN  = (buffer[i] & 0xf0) >> 4;
            int code= buffer[i] & 0x0f;

            // Low nibble 4 adds 3 bytes to a message still in progress; 5, 6 and 7 add 1, 2 or 3
            // bytes and finish it.
            if (code >= 4 && code <= 7) {
				ByteBuffer buf = partialBuffers.get(CIN);
				int len = code - 4;
				len = len == 0 ? 3 : len;
				if (buf == null) {
					buf = ByteBuffer.allocate(8192);
					partialBuffers.put(CIN, buf);
				}
				// A full buffer is replaced by one twice the size holding the same bytes; at
				// position 8190 of 8192, 3 more bytes trigger growth to 16384.
				if (buf.remaining() < len) {
					buf = ByteBuffer.allocate(buf.capacity() * 2).put(buf.flip());
					partialBuffers.put(CIN, buf);
				}
				buf.put(buffer, i + 1, len);
				if (code != 4) {
					// The finished message spans the backing array from 0 to the current position,
					// and clearing the buffer starts the next message on that key at 0.
					dispatch(new MidiMessage(CIN, buf.array(), 0, buf.position()));
					buf.clear();
				}
            }
            else {
                // Other packets are dispatched at once, with the low nibble passed as the byte
                // count read after the first byte.
                dispatch(new MidiMessage(
                        CIN,
                        buffer, i + 1, code));
            }
        }
    }
}
