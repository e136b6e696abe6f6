/*
 * Native input stream for one audio device: it picks a sample rate, creates the native object with
 * itself as the JNI callback, and on release detaches from any output it feeds.
 */
package com.calnedex.fresher;

import android.media.AudioDeviceInfo;

public class NativeAudioInputStream extends AudioStream {
    public NativeAudioInputStream(AudioDeviceInfo deviceInfo, int channels, boolean lowLatency) {
        super();

        status = 0;
        // status is reused as the chosen rate and is raised to a larger rate while it is at most
        // 48000; for rates 44100 and 48000 it ends at 48000.
        for (int sampleRate : deviceInfo.getSampleRates()) {
            if (status <= 48000 && sampleRate > status)
                status = sampleRate;
        }

        nativeHandle = nativeCreateHandle(this, deviceInfo.getId(), status, channels, lowLatency);
        closed = true;
    }

    public NativeAudioOutputStream output;

    public static native long nativeCreateHandle(JNICallbackInterface callback, int deviceId, int sampleRate, int channels, boolean lowLatency);

    @Override
    public void releaseStream() {
        // Leaves the output's input list, and also the native output while that output still has a
        // handle, before the base release.
        if (output != null) {
            output.inputs.remove(this);

            // Disconnect streams
            if (output.nativeHandle != 0) {
                NativeAudioOutputStream.removeInput(output.nativeHandle, nativeHandle);
            }
        }

        super.releaseStream();
    }

    static {
        System.loadLibrary("native-lib");
    }
}
