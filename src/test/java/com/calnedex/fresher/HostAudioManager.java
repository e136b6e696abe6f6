package com.calnedex.fresher;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The host's audio manager, with the output's frames-per-buffer property that a device reports. */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {
    /**
     * Static, so a value set by one test stays for later ones until reset; null until a test sets
     * it.
     */
    public static String framesPerBuffer = null;

    @Implementation
    protected String getProperty(String key) {
        // Only the frames-per-buffer key is answered; every other property reads as null.
        return AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key) ? framesPerBuffer : null;
    }
}
