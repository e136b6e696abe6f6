/*
 * A Runnable that loads a track into the left deck's views. It sets the track on the overview and
 * track view, binds info and controls, shows the progress bar at 0, and unchecks play. It also
 * resets the pitch, gain, volume and EQ bars.
 */
package app.engine;

import android.view.View;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.R;
import com.calnedex.fresher.Track;

/**
 * Refreshes MainActivity's views with data from a newly-selected track.
 */
public class TrackSelectTask implements Runnable {

    public final Track track;
    public final MainActivity activity;
    public TrackSelectTask(MainActivity activity, Track track) {
        this.activity = activity;
        this.track = track;
    }

	@Override
	public void run() {
		activity.leftOverview.setTrack(track);
		activity.leftTrackView.setTrack(track);
		// Divides the sample count by 128, then by the overview's width: 1,280,000 samples on a
		// 1000-pixel overview give 10.0. A width of 0 gives an infinite or NaN scale.
		activity.leftOverview.setScale((track.sampleCount /
				128.0F) / activity.leftOverview.getWidth());
		activity.leftPitchBar.resetProgress();
        activity.bindTrackInfo(track);
        activity.findViewById(R.id.leftOpenButton).setVisibility(View.GONE);
        activity.leftProgressBar.setVisibility(View.VISIBLE);
        activity.leftProgressBar.setProgress(0);
        activity.leftPlayToggle.setChecked(false);
        activity.leftSnapToggle.setChecked(track.snapToBeat);
        activity.bindTrackControls(track);
        activity.refreshDisplay();

        activity.leftGainBar.resetProgress();
        activity.leftVolumeBar.resetProgress();
        activity.leftEqLowBar.resetProgress();
        activity.leftEqMidBar.resetProgress();
        activity.leftEqHighBar.resetProgress();
    }
}
