/*
 * Walks a WAV file through the left deck. Picking it decodes it into a cache file plus a
 * .trackData JSON file, finds tempo and first beat, and draws meters. Picking the cache file
 * afterwards loads it back with the same frame count and tempo.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoadTest extends DeckFixture {
    @Test
    public void decodesAMediaFileIntoTheCacheAndLoadsItBackFromThere() throws Exception {
        File wav = new File(app.getFilesDir(), "music/clicks.wav");
        wav.getParentFile().mkdirs();
        // Six seconds of clicks at 44100 Hz, 120 BPM, first click at 0.25 s; the asserts below
        // expect these values back.
        Host.writeWav(wav.toPath(), 44100, 6, 120, 0.25);
        Uri uri = Uri.fromFile(wav);
        Host.wav(app, uri, wav.toPath());

        Track track = pick(true, -98, wav);
        File cache = new File(app.getFilesDir(), "cache/clicks.wav");
        File trackData = new File(cache.getPath() + ".trackData");
        // Decoding runs in the background, so this waits until the cache holds more than its
        // 12-byte header and the JSON file exists.
        await(() -> cache.length() > 12 && trackData.exists());
        // Once loading ends, the progress stops at 99 and the bar is hidden.
        assertEquals(99, activity.leftProgressBar.getProgress());
        assertEquals(View.GONE, activity.leftProgressBar.getVisibility());
        assertTrue(activity.leftTitleText.getText().toString().startsWith("clicks.wav"));
        assertEquals(6 * 44100, Track.getNumSamples(track.handle));

        // the tempo and first beat of the clicks
        assertEquals(120f, track.bpm, 0f);
        assertEquals(0.25f, track.beatOffset, 0.005f);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(trackData.toPath()), "UTF-8"));
        assertEquals(120.0, saved.getDouble("bpm"), 0);

        // the meters: the 1 kHz click at 0.25 s draws a mid band bar, the silence after it none
        track.meterDirty = true;
        track.updateMeters();
        // Rows count columns of samplesPerColumn samples. The click at 0.25 s sits at sample
        // 11025, so clickRow = 11025 / samplesPerColumn; the silent row lies at sample 17640.
        int clickRow = (int) (0.25 * 44100 / track.samplesPerColumn), silentRow = (int) (0.4 * 44100 / track.samplesPerColumn);
        assertNotEquals(Color.TRANSPARENT, track.meterBitmaps[1].getPixel(64, clickRow + 1));
        assertEquals(Color.TRANSPARENT, track.meterBitmaps[1].getPixel(0, clickRow + 1));
        assertEquals(Color.TRANSPARENT, track.meterBitmaps[1].getPixel(64, silentRow));
        assertNotEquals(Color.TRANSPARENT, track.smallMeterBitmaps[1].getPixel(64, 1));

        // the cache file: frame count and rate, then 8 bytes a frame
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(cache.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(6 * 44100, header.getLong());
        assertEquals(44100, header.getInt());
        // 12 + 264600 * 8 = 2116812 bytes, so every one of the 6 * 44100 frames is in the file.
        assertEquals(12 + 6 * 44100 * 8, cache.length());

        // Picking the cache file itself, with result code -99 instead of -98, must give the same
        // frame count and the saved tempo.
        Track cached = pick(true, -99, cache);
        assertEquals(6 * 44100, Track.getNumSamples(cached.handle));
        assertEquals(120f, cached.bpm, 0f);
        assertNotNull(activity.leftTrackView.track);
    }
}
