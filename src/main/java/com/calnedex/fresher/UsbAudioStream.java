/*
 * Wraps one USB audio streaming interface and endpoint as an AudioStream backed by a native
 * handle. The constructor only records the configuration, interface, alternate setting and
 * endpoint address. attachDevice later reads the device's parsed descriptors, derives channel
 * count, sample size, sample rate and sync mode, and creates an input or output handle in native
 * code. Each created handle is recorded in the static openHandles list. releaseStream removes it
 * there and detaches the stream from the USB manager, refusing handles the list does not hold.
 */
package com.calnedex.fresher;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import app.engine.AudioFormatChunk;
import app.engine.ControlHeaderChunk;
import app.engine.DescriptorChunk;
import app.engine.DeviceDescriptor;
import app.engine.EndpointChunk;
import app.engine.EndpointDescriptor;
import app.engine.InterfaceDescriptor;
import app.engine.ExtraChunk;
import app.engine.StreamingGeneralChunk;
import app.engine.UsbPort;

import java.util.ArrayList;

public class UsbAudioStream extends AudioStream implements UsbPort {
    static {
        System.loadLibrary("native-lib");
    }
    public UsbManager.DeviceState usbDevice;

    public InterfaceDescriptor activeInterface;
    public EndpointDescriptor endpoint;
    public ControlHeaderChunk controlInterface;
    public DescriptorChunk formatInterface;
    public AudioFormatChunk formatDesc;

    public long deviceFd;
    public int configId, interfaceId, altSetting, endpointAddress;
    public int pollInterval;
    public int syncType;
    public int channelCount, subframeSize;
    public int[] sampleRates;
    public int bufferFrames, latencyFrames;
    public Direction direction;

    public boolean stopRequested = false;
    /**
     * Shared by all instances; every access is synchronized on the list itself.
     */
    public static ArrayList<Long> openHandles = new ArrayList<>();
    public UsbAudioStream(UsbManager.DeviceState device, UsbConfiguration config, UsbInterface usbInterface, UsbEndpoint endpoint) {
        usbDevice = device;

        configId = config.getId();
        interfaceId = usbInterface.getId();
        altSetting = usbInterface.getAlternateSetting();
        endpointAddress = endpoint.getAddress();
        // IN endpoints carry data from the device to the host, so they become input streams.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            direction = Direction.Input;
        } else {
            direction = Direction.Output;
        }
    }

    @Override
    public void release() {
        super.releaseStream();
    }

    @Override
    public void attachDevice(UsbManager.DeviceState device) {
        // Reattaching clears any earlier close request.
        stopRequested = false;
        deviceFd = device.nativeHandle;

        DeviceDescriptor descriptors = device.descriptors;
        // The control header is looked up on interface 0, alternate setting 0, and the first match
        // wins. The streaming descriptors then come from this stream's own interface and alternate
        // setting.
        activeInterface = descriptors.getConfiguration(configId).getInterface(0, 0);
        for (DescriptorChunk desc : activeInterface.children) {
            if (desc instanceof ControlHeaderChunk) {
                controlInterface = (ControlHeaderChunk) desc;
                break;
            }
        }
        activeInterface = descriptors.getConfiguration(configId).getInterface(interfaceId, altSetting);
        // If several streaming or format chunks are present, the last one of each kind is kept.
        for (DescriptorChunk desc : activeInterface.children) {
            if (desc instanceof StreamingGeneralChunk) {
                formatInterface = desc;
            } else if (desc instanceof AudioFormatChunk) {
                formatDesc = (AudioFormatChunk) desc;
            }
        }
        endpoint = activeInterface.endpoints.get(endpointAddress);
        for (EndpointChunk item : endpoint.classDescriptors) {
            if (item instanceof ExtraChunk) {
                ExtraChunk aep = (ExtraChunk) item;
            }
        }

        controlInterface.readByte(4);
        controlInterface.readByte(3);
        // Format descriptor bytes: offset 4 holds the channel count, offset 5 the bytes per
        // sample, and offset 7 the number of discrete rates listed from offset 8.
        channelCount = formatDesc.readByte(4);
        subframeSize = formatDesc.readByte(5);
        int smpfreqCount = formatDesc.readByte(7);
        sampleRates = new int[smpfreqCount];
        // sample rates are stored as 3-byte little-endian values
        for (int fri = 0; fri < smpfreqCount; fri++) {
            // Example: bytes 0x44, 0xAC, 0x00 give 0xAC44, which is 44100. status ends as the
            // largest listed rate up to 48000, so 44100, 48000 and 96000 give 48000, unless it
            // already held a larger value in that range.
            sampleRates[fri] = formatDesc.data[8 + fri* 3] & 0xff | (formatDesc.data[8 + fri* 3 + 1] & 0xff) << 8 | (formatDesc.data[8 + fri* 3 + 2] & 0xff) << 16;
            if (sampleRates[fri] > status && sampleRates[fri] <= 48000)
                status = sampleRates[fri];
        }
        if (formatInterface instanceof StreamingGeneralChunk) {
            StreamingGeneralChunk format = (StreamingGeneralChunk) formatInterface;
            // Byte 5 is reduced to a bit flag: 1 stays 1 and is tested as asynchro, 3 becomes 4
            // and is tested as synchron, and any other value gives 0. If the chunk is missing,
            // syncType keeps its previous value.
            syncType = format.readByte(5);
            if (syncType == 1) {
                syncType = 1;
            } else if (syncType == 3) {
                syncType = 4;
            } else {
                syncType = 0;
            }
        }
        pollInterval = endpoint.readByte(4);

        boolean synchron = (syncType & 4) != 0;
        boolean asynchro = (syncType & 1) != 0;
        // Only two-channel streams with a nonzero sync flag and a chosen rate get a native handle.
        // bufferFrames and latencyFrames are passed as they currently stand.
        if ((synchron || asynchro) && channelCount == 2 && status != 0) {
            if (direction == Direction.Input) {
                // The flag argument is 0 in the asynchronous mode and 1 otherwise.
                nativeHandle = nativeCreateInputHandle(this, deviceFd,
                        interfaceId, altSetting, endpointAddress, pollInterval,
                        status, channelCount, subframeSize, 0,
                        asynchro ? 0 : 1, bufferFrames, latencyFrames);
            } else if (direction == Direction.Output) {
                nativeHandle = nativeCreateOutputHandle(this, deviceFd,
                        interfaceId, altSetting, endpointAddress, pollInterval,
                        status, channelCount, subframeSize, 0,
                        asynchro ? 0 : 1, bufferFrames, latencyFrames);
            }
            synchronized (openHandles) {
                // openHandles detects a native handle being registered twice; releaseStream uses the
                // same list to refuse releasing unknown handles.
                if (openHandles.contains(nativeHandle)) {
                    Log.e("USBAudioStream", "found same handle when open()?!!");
                } else {
                    openHandles.add(nativeHandle);
                }
            }

            closed = true;
            // The ready callback fires only after the handle has been recorded in openHandles.
            if (callback != null)
                ((AudioStream.StreamListener)callback).onStreamReady(this);
        } else {
            // no usable format: detach the stream
            UsbManager.getInstance().detachStream(this);
            // getStatus returns 2 for fewer than two channels and 3 when no rate was chosen; other
            // failures fall through to the base status.
            dispatchDeviceStatus();
        }

    }

    @Override
    public void close() {
        // Only sets the flag; getStatus then reports 0 until the next attachDevice.
        stopRequested = true;
    }
    @Override
    public void reset() {
        dispatchDeviceStatus();
    }
    @Override
    public int getState() {
        return configId;
    }

    @Override
    public boolean equals(Object other) {
        // The non-short-circuit & evaluates all three comparisons, and the device is compared by
        // reference.
        if (other instanceof UsbAudioStream) {
            UsbAudioStream b = (UsbAudioStream) other;

            return usbDevice == b.usbDevice
                    & configId == b.configId
                    & interfaceId == b.interfaceId;
        }
        return super.equals(other);
    }

    @Override
    public UsbManager.DeviceState getDevice() {
        return usbDevice;
    }
    @Override
    public int getStatus() {
        // Codes are checked in order: 0 stopped, 2 fewer than two channels, 3 no sample rate,
        // otherwise the base class's status.
        if (stopRequested) {
            return 0;
        }
        if (channelCount < 2) {
            return 2;
        }
        if (status == 0) {
            return 3;
        }
        return super.getStatus();
    }

    @Override
    public void releaseStream() {

        synchronized (openHandles) {
            // The long argument boxes to Long, so contains and remove match by value through
            // remove(Object), not remove(int) by index.
            if (!openHandles.contains(nativeHandle)) {
                // Unknown or already released handles are logged and returned from without
                // detaching the stream.
                Log.e("USBAudioStream", "cannot found handle when release()?!!");
                return;
            }
            openHandles.remove(nativeHandle);
        }
        Log.i("UsbAudioStream", "release "+nativeHandle);
        UsbManager.getInstance().detachStream(this);
    }

    public enum Direction {
        Input,
        Output,
    }
    public String getDeviceName() {
        return usbDevice.name;
    }
    public static native long nativeCreateInputHandle(final JNICallbackInterface jniCallback, long device_fd, int iface_index, int alt_setting, int endpoint, int poll_interval, int samplerate, int channel_count, int bytesperchannel, int device_type, int flag_b_inverse, int bufferFrames, int latencyFrames);
    public static native long nativeCreateOutputHandle(final JNICallbackInterface jniCallback, long device_fd, int iface_index, int alt_setting, int endpoint, int poll_interval, int samplerate, int channel_count, int bytesperchannel, int device_type, int flag_b_inverse, int bufferFrames, int latencyFrames);

}
