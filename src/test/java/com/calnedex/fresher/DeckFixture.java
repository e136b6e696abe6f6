package com.calnedex.fresher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.engine.MainEngine;
import app.engine.MidiMessage;
import app.engine.MidiMessageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen with the speaker as output, and tracks loaded through the cache path. */
public abstract class DeckFixture {
    public Application app;
    public MainActivity activity;
    public MainEngine engine;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // A speaker reporting 256 frames per buffer, picked below as the output.
        Host.speaker(app, 256);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_audio_device", "Speaker").commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        // Runs after onCreate and before start, resume and visible.
        afterCreate();
        activity = screen.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        engine = MainEngine.getInstance();
    }

    /** What Android does once the screen's onCreate has returned, before the work that it posted runs. */
    public void afterCreate() {
    }

    @After
    public void releaseEngine() {
        // Clears the static singletons so the next test's screen creates new ones instead of
        // reusing this test's.
        engine.release();
        MainEngine.instance = null;
        UsbManager.instance = null;
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass, so work posted by the step that made the condition true also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by millis, 10 ms at a time, giving other threads as long. */
    public static void idle(long millis) throws InterruptedException {
        // Rounds up to whole 10 ms steps: 150 gives 15 steps, and 15 gives 2 steps, or 20 ms.
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A cache file of a tone at 44100 Hz, with track data giving its tempo when bpm is not 0. */
    public File cacheFile(String name, double seconds, double hz, float bpm) throws IOException {
        File file = new File(app.getFilesDir(), "cache/" + name);
        file.getParentFile().mkdirs();
        // Truncated: 0.5 s gives 22050 frames.
        int frames = (int) (44100 * seconds);
        // Layout: an 8-byte frame count, a 4-byte rate, then each frame as left and right floats,
        // little-endian. For 1 s that is 12 + 44100 * 8 = 352812 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(12 + frames * 8).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putLong(frames).putInt(44100);
        for (int i = 0; i < frames; i++) {
            float sample = (float) (Math.sin(2 * Math.PI * hz * i / 44100) * 0.5);
            bytes.putFloat(sample).putFloat(sample);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.array());
        }
        // With bpm 0 no ".trackData" file is written next to the cache file. The one written has
        // offset 0 and four inactive cues at 0.
        if (bpm != 0) {
            try (FileOutputStream out = new FileOutputStream(file.getPath() + ".trackData")) {
                out.write(("{\"type\":\"com.calnedex.fresher.track_meta_data\",\"version\":1,\"bpm\":" + bpm
                        + ",\"offset\":0,\"cues\":[{\"active\":false,\"at\":0},{\"active\":false,\"at\":0},"
                        + "{\"active\":false,\"at\":0},{\"active\":false,\"at\":0}]}").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Picks a file for a deck as ChooseTrackActivity hands it back, and waits for it to load. */
    public Track pick(boolean left, int result, File file) throws InterruptedException {
        activity.findViewById(left ? R.id.leftOpenButton : R.id.rightOpenButton).performClick();
        // The same request intent is handed back, so the result matches the open request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Kept so the wait ends on a newly loaded track, not on the one already there.
        Track before = left ? engine.leftTrack : engine.rightTrack;
        shadowOf(activity).receiveResult(request, result, new Intent().setData(Uri.fromFile(file)));
        await(() -> {
            Track track = left ? engine.leftTrack : engine.rightTrack;
            return track != null && track != before && !track.decoding;
        });
        return left ? engine.leftTrack : engine.rightTrack;
    }

    /** A control change from a MIDI device with the given value. */
    public static MidiMessage press(int value) {
        return new MidiMessage(0, MidiMessageType.ControlChange, 0, 1, value);
    }

    /** The tallest column of the output's EQ chart, after the output has run a little. */
    public int chartLevel() throws InterruptedException {
        // Lets the output render for a while first, so the chart has content.
        idle(150);
        ByteBuffer chart = AudioStream.getEqChart(engine.outputStream.nativeHandle, 0);
        // 64 x 64 ARGB_8888 needs 16384 bytes. copyPixelsFromBuffer throws if the chart holds
        // fewer.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(chart);
        int level = 0;
        // For each column, the first non-transparent pixel from the top sets its height: y = 0
        // gives 64, y = 63 gives 1. An empty column adds nothing, and an empty chart gives 0.
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    level = Math.max(level, 64 - y);
                    break;
                }
            }
        }
        return level;
    }
}
