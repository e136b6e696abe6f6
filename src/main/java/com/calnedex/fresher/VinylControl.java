/*
 * Wraps a native vinyl-control handle made from a definition and deck number, and formats its
 * status as a one-line text; static natives list and look up definitions.
 */
package com.calnedex.fresher;

import app.engine.AudioCallback;

import java.util.Locale;

public class VinylControl implements AudioCallback {
    public static native long nativeCreateHandle(long definition, int deck);

    public static native void nativeRelease(long defintion);
    public static native double[] nativeGetStatus(long handle);
    public static native String[] getAvailableDefinitions();
    public static native long findDefinition(String definition_name);

    static {
        System.loadLibrary("native-lib");
    }

    public long handle;
    public double pitch = 1.0;

    @Override
    public long getHandle() {
        return handle;
    }

    public VinylControl(long definition, int deck) {
        // A zero definition is rejected before the native call, so handle is never created from
        // it.
        if (definition == 0) {
            throw new NullPointerException("Invalid Definition");
        }
        handle = nativeCreateHandle(definition, deck);
    }

    /**
     * For a timestamp of 125.37 seconds and rpm 33.33 this gives minutes 2, whole seconds 125,
     * tenth 3 and seconds 5: "Playing 33.3rpm, 02:05.3" when status[0] is 0.
     */
    public String getStatusText() {
        if (handle == 0)
            return "Invalid";
        double[] status = nativeGetStatus(handle);
        double timestamp = status[4];
        String scratching = status[0] == 0L ? "Playing" : "Scratching";
        double rpm = status[3];
        int minutes = (int) (timestamp / 60);
        int wholesec = (int) timestamp;
        int dec = (int) ((timestamp - wholesec) * 10);
        int seconds = wholesec % 60;
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US,
                "%s %.1frpm, %02d:%02d.%01d",
                scratching, rpm, minutes, seconds, dec);
    }
}
