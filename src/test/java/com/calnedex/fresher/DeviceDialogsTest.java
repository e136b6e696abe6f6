/*
 * Tests how the engine reacts to a USB audio device: plugIn registers a mixer with Android's USB
 * service, sets the descriptor bytes the connection reads and selects the mixer for output and
 * left input, and after engine.reload the tests read error dialogs and the app's USB state. One
 * test checks the dialogs for unsupported streams and the reroute warning, the other that a denied
 * permission clears pending streams and that parsed descriptors link units, terminals and
 * streaming interfaces.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import androidx.preference.PreferenceManager;

import app.engine.ControlHeaderChunk;
import app.engine.DescriptorChunk;
import app.engine.ErrorDialog;
import app.engine.StreamingGeneralChunk;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest extends DeckFixture {
    /**
     * Android's USB service, named in full because the UsbManager in this package is a different
     * class.
     */
    android.hardware.usb.UsbManager system;

    UsbDevice plugIn(boolean permitted, byte[] descriptors) {
        system = app.getSystemService(android.hardware.usb.UsbManager.class);
        HostUsbDeviceConnection.rawDescriptors = descriptors;
        UsbDevice mixer = UsbFixture.device("/dev/bus/usb/001/002", "Mixer One");
        shadowOf(system).addOrUpdateUsbDevice(mixer, permitted);
        // Selects the mixer by its product name for output and first input, with driver_mode set
        // to custom.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("driver_mode", "custom")
                .putString("output_audio_device", "Mixer One").putString("input_audio_device_1", "Mixer One").commit();
        return mixer;
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // getShownDialogs keeps every dialog shown during the test, so the titles build up across
        // reloads in the order shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ErrorDialog) titles.add(((ErrorDialog) dialog).title.toString());
        }
        return titles;
    }

    @Test
    public void oneDialogNamesEveryUnsupportedStreamAndTheRerouteWarningCanBeSilenced() throws Exception {
        plugIn(true, UsbFixture.descriptors(2, new int[] {96000}, 1, new int[] {44100}));
        engine.reload(activity);
        // the output, detached for want of a rate up to 48000 Hz, reports first, then the reload
        assertEquals(List.of("Unsupported device", "Unsupported device", "Direct lane"), titles());
        assertEquals("Selected left input device is only mono and is not supported\n",
                ((ErrorDialog) ShadowDialog.getShownDialogs().get(0)).message.toString());
        ErrorDialog unsupported = (ErrorDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Selected left input device is only mono and is not supported\n"
                + "Selected output device is not supported\n", unsupported.message.toString());

        ErrorDialog reroute = (ErrorDialog) ShadowDialog.getLatestDialog();
        // Ticking the dialog's box turns the warn_reroute preference off.
        reroute.checkBox.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("warn_reroute", true));
        engine.reload(activity);
        // The second reload adds only the two unsupported-device dialogs, with no new Direct lane
        // warning.
        assertEquals(List.of("Unsupported device", "Unsupported device", "Direct lane", "Unsupported device", "Unsupported device"), titles());
    }

    @Test
    public void descriptorsLinkTerminalsAndADeniedPermissionResetsThePendingStreams() throws Exception {
        UsbDevice mixer = plugIn(false, UsbFixture.descriptors(2, new int[] {48000}, 2, new int[] {48000}));
        engine.reload(activity);
        UsbManager usb = UsbManager.getInstance();
        UsbManager.DeviceState state = usb.devices.get(mixer.getDeviceName());
        // Without permission the device's state holds three pending streams.
        assertEquals(3, state.pendingStreams.size());
        // Delivers Android's denial for this device on the USB_PERMISSION action; the idle below
        // lets the receiver run.
        app.sendBroadcast(new Intent("USB_PERMISSION").putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, mixer)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(50);
        assertTrue(state.pendingStreams.isEmpty());
        assertEquals(0, engine.outputStream.nativeHandle);

        // With permission granted, the reload parses the descriptors, read below from
        // configuration 1.
        shadowOf(system).addOrUpdateUsbDevice(mixer, true);
        engine.reload(activity);
        ControlHeaderChunk control = (ControlHeaderChunk) state.descriptors.getConfiguration(1).getInterface(0, 0).children.get(0);
        // Unit 2 must be the very object that is unit 1's first child, so units are linked by
        // reference rather than copied.
        assertSame(control.units.get(2), control.units.get(1).children.get(0));
        assertEquals(4, control.streamingInterfaces.size());
        for (DescriptorChunk event : state.descriptors.getConfiguration(1).getInterface(1, 1).children) {
            // Every streaming general chunk of interface 1, alternate setting 1, points at unit 1
            // as its terminal.
            if (event instanceof StreamingGeneralChunk) assertSame(control.units.get(1), ((StreamingGeneralChunk) event).terminal);
        }
        assertEquals(0, engine.outputStream.getStatus());
    }
}
