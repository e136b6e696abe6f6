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
		activity.trackOverview.setTrack(track);
		activity.trackView.setTrack(track);
		// Sets the scale so the track's samples divided by 128 fill the view width; a width of 0
		// before layout gives an infinite scale.
		activity.trackView.setScale((track.sampleCount /
				128.0F) / activity.trackView.getWidth());
		activity.trackInfo.refresh();
        activity.showTrack(track);
        activity.findViewById(R.id.leftOpenButton).setVisibility(View.GONE);
        // Loading progress is reset to 0 and shown for the new track.
        activity.loadingProgress.setVisibility(View.VISIBLE);
        activity.loadingProgress.setProgress(0);
        // Playback starts unchecked for every newly selected track.
        activity.playToggle.setChecked(false);
        activity.snapToggle.setChecked(track.snapToBeat);
        activity.updateTrackControls(track);
        activity.refreshViews();

        activity.tempoControl.refresh();
        activity.pitchControl.refresh();
        activity.volumeControl.refresh();
        activity.loopControl.refresh();
        activity.markerControl.refresh();
    }
}
