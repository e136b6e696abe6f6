package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayAndMixTest extends DeckFixture {
    /** A drag on a view from (x, y) by (dx, dy), as a finger makes it. */
    static void drag(View view, float x, float y, float dx, float dy) throws InterruptedException {
        // All three events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is stamped 5 ms after the down; the sleep lets the uptime clock reach that time
        // too.
        Thread.sleep(5);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 5, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 6, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void playsAndMixesTheDeckFromTheScreen() throws Exception {
        Track track = pick(true, -99, cacheFile("tone.raw", 10, 1200, 128));

        // the EQ chart reaches its view on the UI thread only
        TrackView.eqView.setImageDrawable(null);
        // Real time passes but the UI thread does not run, so the drawable stays null until idle.
        Thread.sleep(100);
        assertNull(TrackView.eqView.getDrawable());
        idle(50);
        assertNotNull(TrackView.eqView.getDrawable());

        activity.leftPlayToggle.performClick();
        String shown = activity.leftTitleText.getText().toString();
        idle(300);
        double playing = track.getPlaytime();
        assertTrue(playing > 0.1);
        assertNotEquals(shown, activity.leftTitleText.getText().toString());
        activity.leftPlayToggle.performClick();
        // Read right after stopping; 200 ms more play must not move it.
        double stopped = track.getPlaytime();
        idle(200);
        assertEquals(stopped, track.getPlaytime(), 0);
        activity.leftPlayToggle.performClick();

        // the pitch bar, 10 steps up: 1.05 at the deck, a half-bpm step (134.5 of 128 bpm) on the track
        drag(activity.leftPitchBar, 24, 24, 80, 0);
        // 10 steps of 0.5% give 1.05. 128 bpm times 1.05 is 134.4, which rounds to the half-bpm
        // step 134.5.
        assertEquals(134.5f / 128, track.pitch, 1e-6);
        assertEquals(1.05f, track.getTargetSpeed(), 1e-6);

        // volume: half of it is 6 dB less at the output; the crossfader's ends mute a side
        int full = chartLevel();
        // A level above 40 leaves room to tell the 6 dB and 20 dB drops apart.
        assertTrue(full > 40);
        drag(activity.leftVolumeBar, 24, 24, -800, 0);
        assertEquals(100, activity.leftVolumeBar.getProgress());
        // Half the volume is 20 log10(0.5), about -6 dB, within 1.5 dB.
        assertEquals(full - 6, chartLevel(), 1.5);
        engine.setCrossfader(2f);
        // Crossfader 2 is the far end, at bar progress 200, and silences the left deck.
        assertEquals(200, activity.balanceBar.getProgress());
        assertEquals(0, chartLevel());
        engine.setCrossfader(0f);
        assertEquals(full - 6, chartLevel(), 1.5);

        // the mid EQ turned fully down takes the 1.2 kHz tone 30 dB down
        drag(activity.leftEqMidBar, 24, 24, -800, 0);
        // The cutoff field carries the band's gain in dB, -30 when the bar is fully down.
        assertEquals(-30f, (float) engine.leftFilters.midFilter.cutoff, 0.01f);
        assertEquals(0, track.bandGains[1], 0);
        assertTrue(chartLevel() < full - 6 - 20);

        // a drag on the waveform scrubs the stopped deck, one across the overview seeks
        activity.leftPlayToggle.performClick();
        double before = track.getPlaytime();
        // An upward drag of 50 px on the stopped waveform moves the playhead forward.
        drag(activity.leftTrackView, 10, 100, 0, -50);
        idle(150);
        assertTrue(track.getPlaytime() > before + 0.05);
        drag(activity.leftOverview, 0, 0, 100, 0);
        // The seek maps x over the overview width onto the 10 s track; for a 500 px width, 100 px
        // gives 2.0 s.
        assertEquals(100.0 / activity.leftOverview.getWidth() * 10, track.getPlaytime(), 1e-3);

        // the EQ bars show the deck's filters, on a new track and on a new main screen
        Track next = pick(true, -99, cacheFile("next.raw", 4, 440, 0));
        // The new track's filters and the bar update asynchronously, so the test waits for both.
        await(() -> next.bandGains[1] == 0 && activity.leftEqMidBar.getProgress() == 0);
        // A new main screen reads the bar from the deck's filters.
        assertEquals(0, Robolectric.buildActivity(MainActivity.class).setup().get().leftEqMidBar.getProgress());

        // the beat grid counts from its offset: at 120 bpm from 2.1 s, a bar line at 0.1 s
        next.bpm = 120;
        // At 120 bpm, beats fall every 0.5 s, so counting back from 2.1 s puts a line at 0.1 s.
        next.beatOffset = 2.1f;
        TrackView view = activity.leftTrackView;
        // A fixed size and scale make the pixel row of the line predictable.
        view.width = 64;
        view.height = 100;
        view.scale = 1;
        Bitmap plain = Bitmap.createBitmap(64, 100, Bitmap.Config.ARGB_8888);
        Bitmap grid = Bitmap.createBitmap(64, 100, Bitmap.Config.ARGB_8888);
        view.showBeatGrid = false;
        TrackView.drawTrack(view, new Canvas(plain));
        view.showBeatGrid = true;
        // Only the grid differs between the two drawings, so the first row that differs is the
        // line.
        TrackView.drawTrack(view, new Canvas(grid));
        int row = 0;
        while (row < 99 && plain.getPixel(1, row) == grid.getPixel(1, row)) row++;
        // The expected row is 0.1 s in samples, plus 128 × 100 / 3 samples, all over 128, to
        // within one row.
        assertEquals((0.1 * next.sampleRate + 128 * 100 / 3) / 128, row, 1);
    }
}
