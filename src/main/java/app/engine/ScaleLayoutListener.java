/*
 * A layout callback that only checks its TrackView reference, throwing NullPointerException on a
 * global layout pass if it is null.
 */
package app.engine;

import android.view.ViewTreeObserver;

import com.calnedex.fresher.TrackView;

import java.util.Objects;

/**
 * Global layout listener bound to a {@link TrackView}.
 */
public class ScaleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final TrackView trackView;

	public ScaleLayoutListener(TrackView trackView) {
		this.trackView = trackView;
	}

	@Override
	public void onGlobalLayout() {
		Objects.requireNonNull(trackView);
	}
}
