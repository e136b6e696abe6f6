package app.engine;

import com.calnedex.fresher.UsbManager.DeviceState;

/**
 * Connection to a USB device with release, attach, close and reset steps.
 */
public interface UsbPort {
    void release();

    void attachDevice(DeviceState device);

    void close();

    void reset();

    int getState();

    DeviceState getDevice();
}
