/*
 * Tests the custom driver mode against Robolectric's system USB manager. Devices plugged into its
 * shadow appear in the app's UsbManager as output, input and MIDI streams after a scan. A reload
 * asks for permission, and the broadcast answer either attaches the streams from the raw
 * descriptors or fails when no output rate fits. The app's manager comes from getInstance and sits
 * in usb, beside the platform's manager in system.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import androidx.preference.PreferenceManager;

import app.engine.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbTest extends DeckFixture {
    android.hardware.usb.UsbManager system;
    UsbManager usb;

    void plugIn(UsbDevice device) {
        // The device is plugged in without permission; the app learns of it only from its own
        // scan.
        shadowOf(system).addOrUpdateUsbDevice(device, false);
        usb.scanDevices();
    }

    /** The user's answer to the permission dialog. */
    void answerPermission(UsbDevice device, boolean granted) {
        // The shadow's permission is updated before the broadcast, so the receiver gets the same
        // answer from the system manager. The broadcast arrives only when the main looper idles.
        shadowOf(system).addOrUpdateUsbDevice(device, granted);
        app.sendBroadcast(new Intent("USB_PERMISSION")
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    void customMode(String device) {
        // Selects the device by product name for the output and for the first input.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("driver_mode", "custom")
                .putString("output_audio_device", device).putString("input_audio_device_1", device).commit();
    }

    @Test
    public void customDriverModeScansAsksAndAttachesTheUsbDevice() throws Exception {
        system = app.getSystemService(android.hardware.usb.UsbManager.class);
        usb = UsbManager.getInstance();
        UsbDevice mixer = UsbFixture.device("/dev/bus/usb/001/002", "Mixer One");
        UsbDevice twin = UsbFixture.device("/dev/bus/usb/001/003", "Mixer One");
        plugIn(mixer);
        plugIn(twin);
        assertEquals("Mixer One", usb.outputAudioStreams.get(0).getDeviceName());
        // Two devices share one product name, so the second gets the suffix (2).
        assertEquals("Mixer One (2)", usb.outputAudioStreams.get(1).getDeviceName());
        assertEquals(2, usb.inputAudioStreams.size());
        assertEquals(2, usb.midiInStreams.size());
        // After the twin is removed, a rescan drops each of its streams.
        shadowOf(system).removeUsbDevice(twin);
        usb.scanDevices();
        assertEquals(1, usb.outputAudioStreams.size());
        assertEquals(1, usb.inputAudioStreams.size());
        assertEquals(1, usb.midiInStreams.size());

        // The outputs offer 44100, 48000 and 96000 Hz and the input only 44100. The field is
        // static, so it holds for the rest of this test.
        HostUsbDeviceConnection.rawDescriptors = UsbFixture.descriptors(2, new int[] {44100, 48000, 96000}, 2, new int[] {44100});
        customMode("Mixer One");
        engine.reload(activity);
        UsbAudioStream output = usb.outputAudioStreams.get(0);
        assertSame(output, engine.outputStream);
        // Before permission the stream is chosen but not opened, so its handle is still 0.
        assertEquals(0, output.nativeHandle);
        answerPermission(mixer, true);
        assertEquals(2, output.channelCount);
        // Of the three output rates, 48000 is the one the attached stream reports.
        assertEquals(48000, output.status);
        assertNotEquals(0, output.nativeHandle);
        assertNotNull(engine.leftVinyl);

        // the reopen after the permission plays through the attached streams
        engine.reload(activity);
        // The second reload leaves the output at status 0 and the input at 44100, its only rate.
        // The device's MIDI input becomes an endpoint named after its product.
        assertEquals(0, engine.outputStream.getStatus());
        assertEquals(44100, ((UsbAudioStream) engine.leftStream).status);
        EventDispatcher midi = engine.midiEndpoints.get(0);
        assertEquals("Mixer One", midi.prefix);
        assertEquals(0, midi.getSize());
        Track track = pick(true, -99, cacheFile("tone.raw", 4, 440, 0));
        assertTrue(track.isControllerLinked());
    }

    @Test
    public void aDenialIsAskedAgainAndAnOutputWithNoRateUpTo48000Fails() throws Exception {
        system = app.getSystemService(android.hardware.usb.UsbManager.class);
        usb = UsbManager.getInstance();
        UsbDevice mixer = UsbFixture.device("/dev/bus/usb/001/002", "Mixer One");
        plugIn(mixer);
        HostUsbDeviceConnection.rawDescriptors = UsbFixture.descriptors(2, new int[] {96000, 192000}, 2, new int[] {44100});
        customMode("Mixer One");
        engine.reload(activity);
        // A reload leaves a permission request pending; a denial clears it and the next reload
        // asks again.
        assertTrue(usb.permissionPending);
        answerPermission(mixer, false);
        assertFalse(usb.permissionPending);
        engine.reload(activity);
        assertTrue(usb.permissionPending);

        answerPermission(mixer, true);
        UsbAudioStream output = usb.outputAudioStreams.get(0);
        assertEquals(0, output.nativeHandle);
        // With only 96000 and 192000 Hz on offer the output never opens: its handle stays 0 and
        // its status is 3.
        assertEquals(3, output.getStatus());
    }
}
