/*
 * Wraps a native audio stream identified by nativeHandle and loads native-lib when the class is
 * initialised. Each wrapper method forwards to a static native only while the handle is non-zero.
 * Release runs under lock, and zeroing the handle there keeps nativeRelease from running twice for
 * the same stream. Native callbacks arrive through JNICallback and are passed on to the
 * DeviceCallback.
 */
package com.calnedex.fresher;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

import app.engine.AudioCallback;

public class AudioStream implements JNICallbackInterface {

    static {
        System.loadLibrary("native-lib");
    }

    public interface StreamListener {
        void onStreamReady(AudioStream stream);
    }

    /**
     * Notified from JNICallback; while it is null, status changes reach no listener.
     */
    public DeviceCallback deviceCallback = null;
    public StreamListener callback;
    /**
     * Zero means there is no native stream, either not yet set or already released; each wrapper
     * below checks it before calling native code.
     */
    public long nativeHandle = 0;
    public int status = 0;

    public boolean closed = false;

    public final Object lock = new Object();
    public boolean releasing = false;

    public Bitmap[] bitmaps = new Bitmap[2];

    @Override
    public void JNICallback(int result) {
        // The result code is not used; every native callback just re-dispatches the device status.
        dispatchDeviceStatus();
    }

    public int getStatus() {
        // Reports 1 without calling native code when there is no stream.
        if (nativeHandle == 0) return 1;
        return nativeGetStatus(nativeHandle);
    }

    public static native int nativeGetStatus(long nativeHandle);
    public static native ByteBuffer getEqChart(long nativeHandle, int numSamples);

    public void dispatchDeviceStatus() {
        if (deviceCallback != null) {
            deviceCallback.onDeviceStatusChange();
        }
    }

    public void releaseStream() {
        synchronized (lock) {
            if (nativeHandle == 0) return;
            if (releasing) {
                Log.e("AudioStream", "double release detected!!");
                return;
            }

            // The flag is set and the handle zeroed while the lock is held, so a later call
            // returns at the handle check before reaching nativeRelease.
            releasing = true;
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
    }

    public native static void nativeRelease(long nativeHandle);

    public void setCallback(AudioCallback callback) {

        if (nativeHandle == 0) return;

        long callbackHandle;

        // A null callback sends handle 0 to the native side.
        if (callback != null) {
            callbackHandle = callback.getHandle();
        } else {
            callbackHandle = 0;
        }

        nativeSetCallback(nativeHandle, callbackHandle);
    }

    public static native void nativeSetCallback(long nativeHandle, long callback);

    public void start()
    {
        // Does nothing before a handle is set or after release.
        if (nativeHandle == 0) return;
        nativeStart(nativeHandle);
    }

    public static native void nativeStart(long nativeHandle);
}
