/*
 * Runs a MIDI mapping through the app end to end. A "Pads" controller sends Note On messages into
 * the engine's midiMapper, the settings screen's mapping dialog learns a binding from them, and
 * the saved binding then plays and stops the left deck. The same test removes a second device,
 * exports the map as a shared JSON file, and imports it back through SEND and VIEW intents,
 * checking the preferences after each step.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.engine.AndroidMidiConnection;
import app.engine.MidiMessageType;
import app.engine.MidimapDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MidiTest extends DeckFixture {
    /**
     * Set by connectPads, which must run before send.
     */
    AndroidMidiConnection pads;

    /** A controller named "Pads" on Android's MIDI service, sending on its output port 0. */
    void connectPads() throws Exception {
        pads = new AndroidMidiConnection(Host.midiManager(), Host.midiDevice(1));
        pads.prefix = "Pads";
        pads.listeners = engine.midiMapper;
        engine.midiEndpoints.add(pads);
    }

    void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        // Port 0 here is the port that the learned mapping records.
        pads.new OutputPortReceiver(0, null).onSend(data, 0, data.length, 0);
    }

    SettingsActivity settings;

    PreferenceFragmentCompat midiMap() throws InterruptedException {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The click puts the mapping page into R.id.settings, so after idling the container is
        // read again to get it.
        main.findPreference("midi_map").performClick();
        idle(50);
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void learnsABindingThatDrivesTheEngineAndExportsAndImportsTheMap() throws Exception {
        Track track = pick(true, -99, cacheFile("tone.raw", 4, 440, 0));
        connectPads();
        PreferenceFragmentCompat map = midiMap();
        MidimapDialogPreference play = map.findPreference("map_left_play");
        play.performClick();
        idle(50);
        MidimapDialogFragment dialog = (MidimapDialogFragment) map.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragmentCompat.DIALOG");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // Before any message arrives, the dialog shows its error text and keeps OK disabled.
        assertEquals(View.VISIBLE, dialog.errorText.getVisibility());
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // a Note On, channel 1, note 36, from the controller
        send(0x91, 36, 100);
        idle(50);
        assertEquals("Pads", dialog.deviceName);
        assertEquals(MidiMessageType.NoteOn, dialog.mapping.getType());
        assertEquals("1", dialog.channelField.getText().toString());
        assertEquals("36", dialog.numberField.getText().toString());
        assertEquals("0", dialog.portField.getText().toString());
        assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The binding is stored as the same resource key string that ListenerRegistry matches. The
        // summary spells it out as device/port/type/channel/number.
        assertEquals("00249100@Pads", prefs.getString("map_left_play", "None"));
        assertEquals("Pads/0/NoteOn/1/36", play.getSummary().toString());

        // the saved binding plays and stops the left deck
        engine.midiEndpoints.add(pads);
        send(0x91, 36, 100);
        // The same Note On toggles the deck: the first press sets target speed 1, and the second
        // sets it back to 0.
        assertEquals(1f, track.getTargetSpeed(), 0);
        send(0x91, 36, 100);
        assertEquals(0f, track.getTargetSpeed(), 0);

        // a removed device's endpoint is dropped, though Android hands over its own copy of the info
        AndroidMidiConnection knobs = new AndroidMidiConnection(Host.midiManager(), Host.midiDevice(2));
        engine.midiEndpoints.add(knobs);
        idle(50);
        // Host.midiDevice(2) is called again and gives a new info object, so the endpoint is found
        // by something other than object identity.
        engine.onDeviceRemoved(Host.midiDevice(2));
        assertFalse(engine.midiEndpoints.contains(knobs));
        assertTrue(engine.midiEndpoints.contains(pads));

        // the map goes out as a shared JSON file
        map.findPreference("save_map").performClick();
        // The export arrives as an ACTION_SEND whose stream is a content URI from the app's own
        // provider, for the file written under getFilesDir.
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calnedex.fresher.provider", stream.getAuthority());
        assertEquals("com.calnedex.fresher.midi_map.json", stream.getLastPathSegment());
        JSONObject exported = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(app.getFilesDir(), "com.calnedex.fresher.midi_map.json").toPath()), StandardCharsets.UTF_8));
        // The file carries the type field that the import checks, as MidiRulesTest shows.
        assertEquals("com.calnedex.fresher.midi_map", exported.getString("type"));
        assertEquals("00249100@Pads", exported.getString("map_left_play"));

        // it comes back in through SEND, as the share carries it
        prefs.edit().remove("map_left_play").commit();
        // Copying the share intent keeps its action and stream extra; only the target class
        // changes.
        Robolectric.buildActivity(SettingsActivity.class, new Intent(share).setClass(app, SettingsActivity.class)).setup();
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        assertEquals("00249100@Pads", prefs.getString("map_left_play", "None"));

        // and through VIEW from another app's stream, which tells no size ahead, known keys only
        exported.put("map_right_play", "00259100@Pads").put("map_crossfader", "None").put("unknown_key", "1@x");
        Uri shared = Uri.parse("content://com.example.files/shared.json");
        shadowOf(app.getContentResolver()).registerInputStream(shared, Channels.newInputStream(Channels.newChannel(
                new ByteArrayInputStream(exported.toString().getBytes(StandardCharsets.UTF_8)))));
        // The key is removed again so that only this import can bring it back.
        prefs.edit().remove("map_left_play").commit();
        Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_VIEW, shared, app, SettingsActivity.class)).setup();
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        assertEquals("00249100@Pads", prefs.getString("map_left_play", "None"));
        assertEquals("00259100@Pads", prefs.getString("map_right_play", "None"));
        // A "None" entry is not stored as "None": after the import the crossfader reads
        // "0010b000@OMNI". The key outside the known set is not stored at all.
        assertEquals("0010b000@OMNI", prefs.getString("map_crossfader", "None"));
        assertFalse(prefs.contains("unknown_key"));
    }
}
