/*
 * Feeds raw MIDI into a ListenerRegistry through two kinds of endpoint, an Android MIDI connection
 * and a USB MIDI input stream. Every listener call is recorded as "name:message" in heard, so each
 * test compares the exact order of dispatch. connect gives an endpoint the "Pads" prefix and this
 * registry. The last test opens SettingsActivity with import files it must refuse.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.net.Uri;

import app.engine.AndroidMidiConnection;
import app.engine.EventDispatcher;
import app.engine.ListenerRegistry;
import app.engine.MidiMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MidiRulesTest extends DeckFixture {
    /**
     * JUnit makes a new instance for each test, so listeners and records do not carry over between
     * tests.
     */
    final ListenerRegistry registry = new ListenerRegistry();
    final List<String> heard = new ArrayList<>();

    ListenerRegistry.Listener listener(String name) {
        return (device, message) -> heard.add(name + ":" + message);
    }

    /**
     * Casts each int to a byte, so status values such as 0x91 can be written as plain ints.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    void connect(EventDispatcher endpoint) {
        endpoint.prefix = "Pads";
        endpoint.listeners = registry;
    }

    @Test
    public void dispatchTriesEveryNarrowerMaskThenTheWildcardListeners() throws Exception {
        // The expected list shows three rules. A key with the note part zeroed catches any note.
        // The device part matches "Pads" regardless of case. The key for another device is not
        // called here.
        registry.addListener(new ListenerRegistry.ResourceKey("00249100@Pads"), listener("note 36"));
        registry.addListener(new ListenerRegistry.ResourceKey("00009100@PADS"), listener("any note"));
        registry.addListener(new ListenerRegistry.ResourceKey("0005c200@Pads"), listener("program 5"));
        registry.addListener(new ListenerRegistry.ResourceKey("00249100@Knobs"), listener("other device"));
        registry.wildcardListeners.add(listener("all"));
        AndroidMidiConnection pads = new AndroidMidiConnection(Host.midiManager(), Host.midiDevice(1));
        connect(pads);

        pads.dispatch(new MidiMessage(0, bytes(0x91, 36, 100), 0, 3));
        pads.dispatch(new MidiMessage(0, bytes(0x91, 40, 100), 0, 3));
        pads.dispatch(new MidiMessage(0, bytes(0xC2, 5), 0, 2));
        // Each message reaches its exact key first, then the broader key, then the wildcard
        // listeners. The fields read port/type/channel/number.
        assertEquals(List.of("note 36:0/NoteOn/1/36", "any note:0/NoteOn/1/36", "all:0/NoteOn/1/36",
                "any note:0/NoteOn/1/40", "all:0/NoteOn/1/40",
                "program 5:0/ProrgamChange/2/5", "all:0/ProrgamChange/2/5"), heard);
    }

    @Test
    public void anAndroidDevicesBytesAreSplitIntoItsMessages() throws Exception {
        registry.wildcardListeners.add(listener("all"));
        AndroidMidiConnection pads = new AndroidMidiConnection(Host.midiManager(), Host.midiDevice(1));
        connect(pads);
        byte[] data = bytes(0xFE, 0x91, 36, 100, 0xC2, 5, 0xB0, 7, 64);
        // Starting at offset 1 skips the leading 0xFE. The three messages that follow are cut
        // apart at their status bytes, and the receiver's port 1 becomes the first field.
        pads.new OutputPortReceiver(1, null).onSend(data, 1, data.length - 1, 0);
        assertEquals(List.of("all:1/NoteOn/1/36", "all:1/ProrgamChange/2/5", "all:1/ControlChange/0/7"), heard);
    }

    @Test
    public void usbMidiPacketsAreSplitIntoTheirMessages() {
        registry.wildcardListeners.add(listener("all"));
        UsbManager.DeviceState device = new UsbManager.DeviceState();
        device.name = "Pads";
        UsbMidiInStream stream = new UsbMidiInStream(device, new UsbConfiguration(1, "", 0, 0),
                new UsbInterface(1, 0, "", 1, 3, 0), new UsbEndpoint(0x81, 2, 64, 0));
        connect(stream);
        // USB MIDI packets are 4 bytes each. The header's high nibble is the cable number, which
        // is shown as the port, so 0x1B gives port 1.
        stream.onReceived(bytes(0x09, 0x91, 36, 100, 0x0F, 0xF8, 0, 0, 0x1B, 0xB0, 7, 64));
        assertEquals(List.of("all:0/NoteOn/1/36", "all:0/SystemMessage/8", "all:1/ControlChange/0/7"), heard);

        // a system exclusive message of 9005 bytes over 3002 packets
        List<MidiMessage> sysex = new ArrayList<>();
        registry.wildcardListeners.add((name, message) -> sysex.add(message));
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        // The starting packet holds 3 bytes, each of the 3000 middle packets holds 3, and the 0x06
        // ending packet holds 2. That sums to 3 + 9000 + 2 = 9005 bytes, with 0xF7 last at index
        // 9004.
        packets.writeBytes(bytes(0x04, 0xF0, 1, 2));
        for (int i = 0; i < 3000; i++) packets.writeBytes(bytes(0x04, 1, 2, 3));
        packets.writeBytes(bytes(0x06, 4, 0xF7, 0));
        stream.onReceived(packets.toByteArray());
        // The second wildcard listener gets one reassembled message, not one per packet.
        assertEquals(1, sysex.size());
        assertEquals(9005, sysex.get(0).data.length);
        assertEquals((byte) 0xF7, sysex.get(0).data[9004]);
    }

    @Test
    public void anImportOfAnotherTypeOrVersionIsRefused() throws Exception {
        File file = new File(app.getFilesDir(), "map.json");
        Files.write(file.toPath(), "{\"type\":\"other\",\"version\":1}".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, SettingsActivity.class);
        // Both refusals finish the activity and show a toast naming the reason.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, view).setup().get().isFinishing());
        assertEquals("Settings not imported: File not recognized", ShadowToast.getTextOfLatestToast());

        Files.write(file.toPath(), "{\"type\":\"com.calnedex.fresher.midi_map\",\"version\":2}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, view).setup().get().isFinishing());
        assertEquals("Settings not imported: File version not supported", ShadowToast.getTextOfLatestToast());
    }
}
