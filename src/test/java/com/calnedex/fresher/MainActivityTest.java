/*
 * Checks that the activity from DeckFixture has a running engine bound to it, with both decks'
 * controls visible and an output stream of status 0. It also checks that building a second
 * MainActivity leaves that same stream in place, so the engine is not reopened.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DeckFixture {
    @Test
    public void comesUpWithBothDecksAndReloadsTheEngineOnce() {
        assertTrue(engine.running);
        assertSame(activity, engine.uiHost);
        for (int id : new int[] {R.id.leftOpenButton, R.id.rightOpenButton, R.id.leftTrackView, R.id.rightTrackView,
                R.id.leftOverview, R.id.rightOverview, R.id.balanceBar, R.id.eqView, R.id.settingsButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        AudioStream output = engine.outputStream;
        assertNotNull(output);
        assertEquals(0, output.getStatus());

        // assertSame compares identity, so a reopened stream would fail the check even if it had
        // the same settings.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(output, engine.outputStream);
    }
}
