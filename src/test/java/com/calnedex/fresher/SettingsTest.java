/*
 * Fills the host with three input and two output audio devices plus saved device names. It then
 * opens the settings page and checks the device lists, their summaries, the vinyl and status
 * lines, the driver mode switch and the links to other screens. red treats a summary as flagged
 * only when it is Spanned with exactly one ForegroundColorSpan coloured Color.RED.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;


import app.engine.ErrorDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DeckFixture {
    static boolean red(CharSequence summary) {
        if (!(summary instanceof Spanned)) return false;
        ForegroundColorSpan[] spans = ((Spanned) summary).getSpans(0, summary.length(), ForegroundColorSpan.class);
        return spans.length == 1 && spans[0].getForegroundColor() == Color.RED;
    }

    @Test
    public void settingsListDevicesShowTheirStatusAndReopenThem() throws Exception {
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(
                Host.device(AudioDeviceInfo.TYPE_WIRED_HEADSET), Host.device(AudioDeviceInfo.TYPE_USB_HEADSET),
                Host.device(AudioDeviceInfo.TYPE_BUILTIN_MIC)));
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(Arrays.asList(
                Host.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), Host.device(AudioDeviceInfo.TYPE_HDMI)));
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_audio_device", "Line Out")
                .putString("input_audio_device_1", "Headset").putString("input_audio_device_2", "Line In").commit();
        engine.reload(activity);
        Host.playStore(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The page fragment sits in R.id.settings and exposes its preferences as fields.
        SettingsActivity.SettingsFragment page = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The test waits until the output list has entries, then idles so the summaries catch up.
        await(() -> page.outputDevicePreference.getEntries() != null);
        idle(150);

        // each input list leaves out the other's choice; the speaker needs no channel count, a type
        // left out of the list is not offered
        assertArrayEquals(new CharSequence[] {"None", "Headset", "USB Headset"}, page.inputDevice1Preference.getEntries());
        assertArrayEquals(new CharSequence[] {"None", "USB Headset"}, page.inputDevice2Preference.getEntries());
        assertArrayEquals(new CharSequence[] {"None", "Speaker"}, page.outputDevicePreference.getEntries());
        assertEquals("Headset", page.inputDevice1Preference.getSummary().toString());
        assertFalse(red(page.inputDevice1Preference.getSummary()));
        // The saved "Line In" and "Line Out" match no listed device, and their summaries come out
        // red. "Headset" does match and is shown plain.
        assertTrue(red(page.inputDevice2Preference.getSummary()));
        assertTrue(red(page.outputDevicePreference.getSummary()));

        // the vinyl lists hold the engine's definitions; the status lines poll the controls
        assertTrue(Arrays.asList(page.controlVinyl1Preference.getEntries()).contains("Serato 2nd Side B"));
        assertEquals("Scratching 0.0rpm, 00:00.0", page.controlVinyl1StatusPreference.getSummary());
        assertEquals("N/A", page.controlVinyl2StatusPreference.getSummary());
        assertEquals("1.0.2110270", page.findPreference("app_version").getSummary());
        // The input buffer and reroute preferences stay hidden until custom driver mode is chosen.
        assertFalse(page.inputBufferSizePreference.isVisible());
        assertFalse(page.warnReroutePreference.isVisible());

        // the driver mode change shows its tip and reopens the devices, custom mode its own settings
        page.driverModePreference.callChangeListener("custom");
        page.driverModePreference.setValue("custom");
        ErrorDialog tip = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please reconnect your device", tip.message.toString());
        idle(600);
        assertEquals(null, engine.outputStream);
        assertTrue(page.inputBufferSizePreference.isVisible());
        assertTrue(page.warnReroutePreference.isVisible());
        assertEquals("4,4", page.outputBufferSizePreference.getSummary());

        page.findPreference("tutorial").performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        page.findPreference("report_bug").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The bug report goes through a chooser. The mail intent is its EXTRA_INTENT, a SENDTO on
        // a bare mailto: address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        page.findPreference("subscription_status").performClick();
        // This message follows the Host.playStore(app) call made before the page opened.
        assertEquals("You already subscribed", ((ErrorDialog) ShadowDialog.getLatestDialog()).message.toString());
        page.findPreference("reopen_device").performClick();
        idle(600);
        // Reopening the devices brings the engine back to running after the earlier mode change.
        assertTrue(engine.running);
    }
}
