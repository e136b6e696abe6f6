/*
 * Builds USB fixtures. device() makes a UsbDevice whose one configuration holds a control
 * interface, two audio streaming interfaces and one MIDI interface. descriptors() writes the
 * matching raw descriptor bytes, with channel counts and rates chosen by the caller. Each
 * descriptor goes out through put, and its first value is its own length in bytes.
 */
package com.calnedex.fresher;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

/**
 * The host's part for USB: a USB Audio Class 1 device with an output and an input streaming
 * interface and a MIDI streaming input, and its raw descriptors.
 */
public class UsbFixture {
    static UsbInterface iface(int id, int alternate, int subclass, UsbEndpoint endpoint) {
        // All four interfaces use class 1, audio. Only the subclass tells them apart: control 1,
        // streaming 2 and MIDI 3.
        UsbInterface usbInterface = new UsbInterface(id, alternate, "", 1, subclass, 0);
        // A null endpoint gives an empty endpoint array, as the control interface has none.
        usbInterface.setEndpoints(endpoint == null ? new UsbEndpoint[0] : new UsbEndpoint[] {endpoint});
        return usbInterface;
    }

    /** Configuration 1: control 0, output streaming 1 (endpoint 0x01), input streaming 2 (0x82), MIDI 3 (0x83). */
    public static UsbDevice device(String deviceName, String product) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {
                iface(0, 0, 1, null),
                iface(1, 1, 2, new UsbEndpoint(0x01, 0x09, 200, 1)),
                iface(2, 1, 2, new UsbEndpoint(0x82, 0x05, 200, 1)),
                iface(3, 0, 3, new UsbEndpoint(0x83, 0x02, 64, 0)),
        });
        // Vendor 0x1234 and product 0x5678 are the same ids the device descriptor in descriptors()
        // writes, low byte first.
        return new UsbDevice.Builder(deviceName, 0x1234, 0x5678, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[] {configuration}, "1", true, true, true, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    static void put(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    /**
     * Writes one streaming interface. Alternate setting 0 has no endpoint and alternate 1 has one;
     * its general and format descriptors follow, then the endpoint and its class-specific
     * descriptor.
     */
    static void streaming(ByteArrayOutputStream out, int id, int terminal, int endpoint, int channels, int... rates) {
        put(out, 9, 4, id, 0, 0, 1, 2, 0, 0);
        put(out, 9, 4, id, 1, 1, 1, 2, 0, 0);
        put(out, 7, 0x24, 1, terminal, 1, 1, 0);
        // The format descriptor grows by three bytes per rate: with three rates its length is 8 +
        // 9 = 17.
        put(out, 8 + 3 * rates.length, 0x24, 2, 1, channels, 2, 16, rates.length);
        // Each rate is written as three bytes, low byte first: 48000 = 0x00BB80 gives 0x80, 0xBB,
        // 0x00.
        for (int rate : rates) put(out, rate & 0xff, (rate >> 8) & 0xff, rate >> 16);
        put(out, 9, 5, endpoint, 0x09, 200, 0, 1, 0, 0);
        put(out, 7, 0x25, 1, 0, 0, 0, 0);
    }

    /** The raw descriptors, with the streaming interfaces' channel counts and sample rates. */
    public static byte[] descriptors(int outChannels, int[] outRates, int inChannels, int[] inRates) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 18-byte device descriptor comes first, with the vendor and product ids from device()
        // stored little-endian.
        put(out, 18, 1, 0x10, 1, 0, 0, 0, 64, 0x34, 0x12, 0x78, 0x56, 0, 1, 1, 2, 3, 1);
        put(out, 9, 2, 0, 0, 4, 1, 0, 0x80, 50);
        put(out, 9, 4, 0, 0, 0, 1, 1, 0, 0);
        put(out, 10, 0x24, 1, 0, 1, 0, 0, 2, 1, 2);
        put(out, 12, 0x24, 2, 1, 1, 1, 0, 2, 3, 0, 0, 0);
        put(out, 9, 0x24, 3, 2, 1, 3, 0, 1, 0);
        put(out, 12, 0x24, 2, 3, 1, 2, 0, 2, 3, 0, 0, 0);
        put(out, 9, 0x24, 3, 4, 1, 1, 0, 3, 0);
        streaming(out, 1, 1, 0x01, outChannels, outRates);
        streaming(out, 2, 4, 0x82, inChannels, inRates);
        put(out, 9, 4, 3, 0, 1, 1, 3, 0, 0);
        put(out, 7, 0x24, 1, 0, 1, 0, 0);
        put(out, 6, 0x24, 2, 1, 1, 0);
        put(out, 9, 0x24, 3, 1, 2, 1, 1, 1, 0);
        put(out, 9, 5, 0x83, 2, 64, 0, 0, 0, 0);
        put(out, 5, 0x25, 1, 1, 1);
        return out.toByteArray();
    }

}
