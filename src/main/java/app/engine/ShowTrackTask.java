/*
 * Runnable that binds a loaded track to the right deck's views and returns that deck's controls to
 * a starting state. It hides the right open button, shows the progress bar at zero, unchecks play,
 * sets snap from the track, and resets the pitch, gain, volume and three EQ bars.
 */
package app.engine;

import android.view.View;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.R;
import com.calnedex.fresher.Track;

public class ShowTrackTask implements Runnable {

    public final MainActivity activity;
    public final Track track;

    public ShowTrackTask(MainActivity activity, Track track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        activity.rightTrackView.setTrack(track);
        activity.rightOverview.setTrack(track);
        // The sample count is divided by 128 and then by the overview's width, so 1,280,000
        // samples on a 1000-pixel view gives a scale of 10.
        activity.rightOverview.setScale(track.sampleCount / 128f / activity.rightOverview.getWidth());
        activity.rightPitchBar.resetProgress();
        activity.bindTrackInfo(track);
        activity.findViewById(R.id.rightOpenButton).setVisibility(View.GONE);
        activity.rightProgressBar.setVisibility(View.VISIBLE);
        activity.rightProgressBar.setProgress(0);
        activity.rightPlayToggle.setChecked(false);
        activity.rightSnapToggle.setChecked(track.snapToBeat);
        activity.bindTrackControls(track);
        activity.refreshDisplay();
        activity.rightGainBar.resetProgress();
        activity.rightVolumeBar.resetProgress();
        activity.rightEqLowBar.resetProgress();
        activity.rightEqMidBar.resetProgress();
        activity.rightEqHighBar.resetProgress();
    }
}
