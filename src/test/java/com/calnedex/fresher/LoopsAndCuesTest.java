/*
 * Drives one deck's loop, quantised-loop and cue controls through the engine's listeners on a
 * track with 0.5 s beats. It then loads the same cache file again to check that snap, loop points,
 * quantised loop, cues and playtime come back. Each control is pressed with press(127), and the
 * test asserts both the Track fields and where the playhead sits after idle time.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.MainEngine;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopsAndCuesTest extends DeckFixture {
    @Test
    public void loopsQuantisedLoopsSnapAndCuesPlayAndComeBackWithTheTrack() throws Exception {
        File cache = cacheFile("beats.raw", 10, 440, 120);
        Track track = pick(true, -99, cache);

        activity.leftSnapToggle.performClick();
        assertTrue(track.snapToBeat);

        // loop points snap to the 0.5 s beats; the loop plays between them
        track.setPlaytime(1.1);
        engine.leftLoopStartListener.onEvent("", press(127));
        track.setPlaytime(2.2);
        engine.leftLoopEndListener.onEvent("", press(127));
        // With snapToBeat on, 1.1 s and 2.2 s land on the whole beats 1.0 s and 2.0 s. Setting the
        // end point also enables the loop.
        assertEquals(1.0, track.loopStart, 0);
        assertEquals(2.0, track.loopEnd, 0);
        assertTrue(track.loopEnabled);
        activity.leftPlayToggle.performClick();
        idle(1500);
        // The deck plays for 1.5 s, which is longer than the 1 s loop, so a playhead still inside
        // the loop shows that playback wrapped.
        assertTrue(track.getPlaytime() >= 1.0 && track.getPlaytime() < 2.0);
        engine.leftLoopListener.onEvent("", press(127));
        assertFalse(track.loopEnabled);

        // a quantised loop of 2 bars plays 2 beats from the snapped playtime and wraps
        track.setPlaytime(4.1);
        engine.new QLoopListener(true, 2).onEvent("", press(127));
        assertTrue(track.qloopEnabled);
        assertEquals(4.0, track.qloopStart, 0);
        // 4.1 s snaps to 4.0 s, and two beats of 0.5 s put the end at 5.0 s.
        assertEquals(5.0, track.qloopEnd, 0);
        idle(1500);
        assertTrue(track.getPlaytime() >= 4.0 && track.getPlaytime() < 5.0);
        activity.leftPlayToggle.performClick();

        // cue A is set at the snapped playhead, jumped back to, and deleted; cue B stays
        MainEngine.CuePad cueA = engine.cuePads[0], cueB = engine.cuePads[1];
        cueA.onEvent("", press(127));
        assertTrue(cueA.isActive());
        assertEquals(track.getSnappedPlaytime(), cueA.getValue(), 0);
        idle(50);
        assertTrue(activity.leftTitleText.getText().toString().endsWith("  A"));
        // The quantised loop is cleared both on the Track and in the native player before seeking
        // to 7.3 s, which lies outside it.
        track.qloopEnabled = false;
        Track.nativeSetLoopEnabled(track.handle, false);
        track.setPlaytime(7.3);
        cueA.onEvent("", press(127));
        assertEquals(cueA.getValue(), track.getPlaytime(), 0);
        cueA.deleteListener.onEvent("", press(127));
        assertFalse(cueA.isActive());
        track.setPlaytime(6.1);
        cueB.onEvent("", press(127));
        engine.new QLoopListener(true, 4).onEvent("", press(127));

        // The reload keeps the loop points but not the loop's enabled flag. The 4-bar quantised
        // loop from 6.0 s stays on, and the playtime comes back as 6.0 s, not the 6.1 s that was
        // set.
        Track reloaded = pick(true, -99, cache);
        assertTrue(reloaded.snapToBeat);
        assertEquals(1.0, reloaded.loopStart, 0);
        assertEquals(2.0, reloaded.loopEnd, 0);
        assertFalse(reloaded.loopEnabled);
        assertTrue(reloaded.qloopEnabled);
        assertEquals(6.0, reloaded.qloopStart, 0);
        assertEquals(4, reloaded.qloopBars);
        assertEquals(6.0, reloaded.getPlaytime(), 0);
        assertFalse(reloaded.cues[0].active);
        assertTrue(reloaded.cues[1].active);
        assertEquals(6.0, reloaded.cues[1].position, 0);
    }
}
