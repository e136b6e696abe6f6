/*
 * Runnable that applies a track's pitch to its deck's track view and, unless fromSeekBar is set,
 * moves that deck's pitch bar. Only the engine's right track goes to the right side; any other
 * track goes to the left.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Track;

public class TrackScaleTask implements Runnable {

    public final MainActivity activity;
    public final Track track;
    public final boolean fromSeekBar;

    public TrackScaleTask(MainActivity activity, Track track, boolean fromSeekBar) {
        this.activity = activity;
        this.track = track;
        this.fromSeekBar = fromSeekBar;
    }

    @Override
    public void run() {
        if (track == activity.engine.rightTrack) {
            activity.rightTrackView.setScale(track.pitch);
            // Pitch 0.5 maps to progress zero, so pitch 1.0 with a bar maximum of 100 gives 50.
            if (!fromSeekBar) activity.rightPitchBar.setProgress(
                    (int) ((track.pitch - 0.5) * activity.rightPitchBar.getMax()));
        } else {
            activity.leftTrackView.setScale(track.pitch);
            if (!fromSeekBar) activity.leftPitchBar.setProgress(
                    (int) ((track.pitch - 0.5) * activity.rightPitchBar.getMax()));
        }
        activity.refreshDisplay();
    }
}
