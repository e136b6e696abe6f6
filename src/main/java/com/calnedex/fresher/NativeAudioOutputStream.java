/*
 * Native output stream for one audio device that keeps the input streams it mixes in; on release
 * it clears each input's back reference before the base release.
 */
package com.calnedex.fresher;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;

public class NativeAudioOutputStream extends AudioStream {
    @Override
	public void releaseStream() {
        // An input whose output is already null makes this throw; the inputs list itself is left
        // as is.
        for (NativeAudioInputStream input : inputs) {
            if (input.output == null) {
                throw new NullPointerException();
            }

            input.output = null;
        }

		super.releaseStream();
    }

    public NativeAudioOutputStream(AudioDeviceInfo deviceInfo, int channels) {
        super();

        status = 0;
        for (int sampleRate : deviceInfo.getSampleRates()) {
            // Same rate choice as the input stream: for device rates 44100 and 48000, status ends
            // at 48000.
            if (status <= 48000 && sampleRate > status)
                status = sampleRate;
        }

        nativeHandle = nativeCreateHandle(this, deviceInfo.getId(), status, channels);
        closed = true;
    }

    public static native long nativeCreateHandle(JNICallbackInterface callback, int deviceId, int sampleRate, int channels);
    public static native void removeInput(long handle, long inputHandle);

    /**
     * Input streams connected to this output; each input removes itself when it is released.
     */
    public ArrayList<NativeAudioInputStream> inputs = new ArrayList<>();


    static {
        System.loadLibrary("native-lib");
    }
}
