/*
 * Runnable that applies a mid-EQ change to one deck's UI. The deck is chosen by whether the stored
 * filter chain is the engine's left chain, and any other chain goes to the right side. It sets
 * that side's mid bar to gain times the bar's maximum, stores the gain in the deck's track, and
 * reports the stored decibel value through showStatus.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Track;

import java.util.Locale;

public class EqMidTask implements Runnable {

    public final MainActivity activity;
    public final MainEngine.FilterChain deck;
    public final float gain;
    public final float db;

    public EqMidTask(MainActivity activity, MainEngine.FilterChain deck, float gain, float db) {
        this.activity = activity;
        this.deck = deck;
        this.gain = gain;
        this.db = db;
    }

    @Override
    public void run() {
        if (deck == activity.engine.leftFilters) {
            activity.leftEqMidBar.setProgress((int) (gain * activity.leftEqMidBar.getMax()));
            Track track = activity.engine.leftTrack;
            // Skipped when no track is loaded; the gain is doubled before it goes into slot 1, so
            // 0.5 becomes 1.0.
            if (track != null) track.bandGains[1] = gain * 2;
            MainActivity.showStatus(activity,
                    String.format(Locale.US, "Left EQ Mid %.1fdb", db));
        } else {
            activity.rightEqMidBar.setProgress((int) (gain * activity.rightEqMidBar.getMax()));
            Track track = activity.engine.rightTrack;
            if (track != null) track.bandGains[1] = gain * 2;
            MainActivity.showStatus(activity,
                    String.format(Locale.US, "Right EQ Mid %.1fdb", db));
        }
    }
}
