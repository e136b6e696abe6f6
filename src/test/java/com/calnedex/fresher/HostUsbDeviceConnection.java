package com.calnedex.fresher;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** An open USB device as the host gives it: its raw descriptors and a file descriptor. */
@Implements(UsbDeviceConnection.class)
public class HostUsbDeviceConnection extends ShadowUsbDeviceConnection {
    /**
     * Static and shared across tests; null until a test sets it.
     */
    public static byte[] rawDescriptors = null;

    @Implementation
    protected byte[] getRawDescriptors() {
        return rawDescriptors;
    }

    @Implementation
    protected int getFileDescriptor() {
        // A fixed number; no real file is opened behind it.
        return 7;
    }
}
