/*
 * Checks vinyl control from a wired headset input. The reload gives the left deck a VinylControl,
 * and a silent input holds the linked deck still even when it is set playing. A quick deck switch
 * from a MIDI thread moves the control and its link to the right deck.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinylControlTest extends DeckFixture {
    @Test
    public void aTimecodeInputDrivesTheLinkedDeckAndSwitchesDecks() throws Exception {
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(
                Collections.singletonList(Host.device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("input_audio_device_1", "Headset").commit();
        // The reload reads input_audio_device_1 and, finding the headset, opens a control with a
        // native handle.
        engine.reload(activity);
        VinylControl vinyl = engine.leftVinyl;
        assertNotEquals(0, vinyl.handle);

        Track left = pick(true, -99, cacheFile("left.raw", 4, 440, 0));
        Track right = pick(false, -99, cacheFile("right.raw", 4, 440, 0));
        assertTrue(left.isControllerLinked());
        assertFalse(right.isControllerLinked());

        // the input is silent: no carrier, so the linked deck holds though it is set playing
        left.setPlaytime(1);
        activity.leftPlayToggle.performClick();
        idle(300);
        // Playtime stays at exactly 1 after 300 ms of play.
        assertEquals(1, left.getPlaytime(), 0);
        assertEquals("Scratching 0.0rpm, 00:00.0", vinyl.getStatusText());

        engine.setCrossfader(0.5f);
        // from the thread that delivers MIDI, which has no Looper
        Thread midi = new Thread(() -> engine.quickDeckSwitchListener.onEvent("", press(127)));
        midi.start();
        midi.join();
        // The 50 ms idle after the join lets whatever the listener left for the main thread run
        // before the asserts.
        idle(50);
        assertNull(engine.leftVinyl);
        assertSame(vinyl, engine.rightVinyl);
        assertEquals(1.5f, engine.crossfader, 0);
        assertFalse(left.isControllerLinked());
        assertTrue(right.isControllerLinked());
        // Unlinked and still set playing, the left deck now advances past 1.
        assertTrue(left.getPlaytime() > 1);
    }
}
