/*
 * Runs a two-deck audio engine built around one shared instance, returned by getInstance. It holds
 * the left and right input streams, an output stream whose callback is the Mixer, the loaded
 * Tracks, their vinyl controls and one filter chain per deck. reload tears down the previous
 * streams, vinyl controls and MIDI endpoints. It then picks devices by name from shared
 * preferences, using either platform audio or the USB "custom" driver mode, starts the streams and
 * rebuilds every MIDI binding in the ListenerRegistry from "map_*" preferences. The MIDI listeners
 * turn the message's second data byte (0–127) into crossfader, gain, volume, EQ, loop, pitch and
 * cue changes, then post UI tasks when a host is attached. stopLeftTrack, stopRightTrack and
 * release undo this setup.
 */
package app.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.calnedex.fresher.AudioStream;
import com.calnedex.fresher.DeviceCallback;
import com.calnedex.fresher.FresherApplication;
import com.calnedex.fresher.IIRFilter;
import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Mixer;
import com.calnedex.fresher.NativeAudioInputStream;
import com.calnedex.fresher.NativeAudioOutputStream;
import com.calnedex.fresher.R;
import com.calnedex.fresher.SettingsActivity;
import com.calnedex.fresher.Track;
import com.calnedex.fresher.UsbAudioStream;
import com.calnedex.fresher.UsbManager;
import com.calnedex.fresher.UsbMidiInStream;
import com.calnedex.fresher.VinylControl;

import app.util.Strings;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Implements both the platform MIDI device callback, used for device removal, and the package's
 * DeviceCallback, whose onDeviceStatusChange reload also calls directly after starting streams.
 */
public class MainEngine
		extends MidiManager.DeviceCallback
		implements DeviceCallback {
	/**
	 * Created lazily by getInstance on first use; the field is public, so it can also be assigned
	 * directly.
	 */
	public static MainEngine instance = null;

	/**
	 * Assigned from the context's application context on each reload; IdleTimer reads it after its
	 * sleep.
	 */
	public FresherApplication app = null;
	/**
	 * Input streams are picked and assigned in reload; when a stream becomes ready, streamListener
	 * gives it a VinylControl as its callback.
	 */
	public AudioStream leftStream = null;
	public AudioStream rightStream = null;
	public AudioStream outputStream = null;

	// references to current tracks and vinyl controls
	public VinylControl leftVinyl = null, rightVinyl = null;
	/**
	 * attachLeftTrack and attachRightTrack dereference these without a null check, so the matching
	 * track must be assigned before either is called.
	 */
	public Track leftTrack = null, rightTrack = null;
	/**
	 * applyVolumes multiplies leftGain by leftVolume for the left deck and rightVolume by
	 * rightVolumeLevel for the right deck. crossfader runs from 0 to 2: crossfaderListener maps
	 * data 0 to 0, 64 to about 1.008 and 127 to exactly 2.
	 */
	public float 
			leftGain = 1f, rightVolume = 1f,
			leftVolume = 1f, rightVolumeLevel = 1f,
			// used for crossfader
			crossfader = 1f;

	/**
	 * The left and right inputs are set to the current tracks by the attach methods and cleared by
	 * the stop methods; reload makes it the output stream's callback.
	 */
	public final Mixer mixer = new Mixer();

	// settings & prefs
	public SharedPreferences prefs = null;
	/**
	 * Cleared and refilled on every reload, so bindings always reflect the current preferences.
	 */
	public final ListenerRegistry midiMapper = new ListenerRegistry();
	/**
	 * Holds one dispatcher per MIDI device found in reload; clearMidiEndpoints detaches and
	 * empties the list.
	 */
	public final ArrayList<EventDispatcher> midiEndpoints =
			new ArrayList<>();

	public boolean running = false;
	/**
	 * Toggled by swapControllers; while true, crossfaderListener mirrors incoming positions as 2
	 * minus the value.
	 */
	public boolean vinylSwapped = false;

	/**
	 * reload starts a new timer only when there is none or the previous one has finished.
	 */
	public IdleTimer idleTimer = null;
	public class IdleTimer extends Thread {
		@Override
		public void run() {
			try {
				// 1000 * 60 * 2 = 120000 ms.
				sleep(1000 * 60 * 2);    // 2 minutes
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (app == null) return;
			Objects.requireNonNull(app);
		}
	}

	// hosts for listeners
	public static interface UiHost {
	}

	/**
	 * Every use casts this to MainActivity, so only a MainActivity can act as the host.
	 */
	public UiHost uiHost = null;
	/**
	 * reload and onDeviceStatusChange build each dialog through createDialog, fill it in, then
	 * hand it back to showDialog; when the host is null, no dialog is shown.
	 */
	public static interface DialogHost {
		ErrorDialog createDialog();
		void showDialog(ErrorDialog alert);
	}
	public DialogHost dialogHost = null;
	// listener to check if statuses change
	public interface StatusListener {
		void refreshSummaries();
	}
	/**
	 * onDeviceStatusChange calls refreshSummaries at its end, whether or not a dialog was shown.
	 */
	public StatusListener statusListener = null;

	// listeners for track progress and end events
	public final Track.TrackListener leftTrackListener = new Track.TrackListener() {
		// uiHost is copied to a local once, so a concurrent reassignment to null cannot happen
		// between the check and the cast.
		@Override public void onProgress(Track track, float progress) {
			UiHost ui = uiHost;

			if (ui != null) {
				((MainActivity) ui).runOnUiThread(new LeftProgressTask(
						(MainActivity) ui, progress));
			}
		};
		// Unlike progress, the finish event calls the activity on whatever thread the track
		// reports from; it is not posted to the UI thread.
		@Override public void onFinished(Track track) {
			UiHost ui = uiHost;

			if (ui != null) {
				((MainActivity) ui).onLeftTrackFinished();
			}
		};
	};
	public final Track.TrackListener rightTrackListener = new Track.TrackListener() {
		@Override public void onProgress(Track track, float progress) {
			UiHost ui = uiHost;

			if (ui != null) {
				((MainActivity) ui).runOnUiThread(new RightProgressTask(
						(MainActivity) ui, progress));
			}
		};
		@Override public void onFinished(Track track) {
			UiHost ui = uiHost;

			if (ui != null) {
				((MainActivity) ui).onRightTrackFinished();
			}
		};
	};

	// set volumes from crossfader
	public final void applyVolumes() {
		// Only the extreme positions cut a deck: exactly 2 mutes the left deck and exactly 0 mutes
		// the right, and any value in between leaves both at full. Example: crossfader 1.5,
		// leftGain 1, leftVolume 0.5 gives 1 × 1 × 0.5 × 0.7 = 0.35.
		double leftVol = (crossfader == 2f) ? 0f : 1f,
				rightVol = (crossfader == 0f) ? 0f : 1f;

		// A deck with no track is skipped, so its factors wait until the next call after a track
		// is attached.
		if (leftTrack != null) {
			leftVol *= leftGain * leftVolume;
			leftVol *= /* max master vol */ .7d;
			Track.setVolume(leftTrack.handle, leftVol);
		}
		if (rightTrack != null) {
			rightVol *= rightVolume * rightVolumeLevel;
			rightVol *= /* max master vol */ .7d;
			Track.setVolume(rightTrack.handle, rightVol);
		}
	}

	/**
	 * One instance is made per bound key in reload; slot holds the loop size from qloopSizes (1,
	 * 2, 3, 4, 6 or 8), not an array index.
	 */
	public class QLoopListener implements ListenerRegistry.Listener {
		public final boolean isLeft;
		public final int slot;

		public QLoopListener(boolean isLeft, int slot) {
			this.isLeft = isLeft;
			this.slot = slot;
		}

		@Override
		public void onEvent(String event, MidiMessage message) {
			// A zero second byte (a release) is ignored, so only a press sets the size and toggles
			// the loop.
			if (message.getData2() == 0) return;

			Track track = (isLeft) ? leftTrack : rightTrack;
			if (track == null) return;

			track.setQloopBars(slot);
			track.toggleQloop();
		}
	}
	/**
	 * reload builds preference keys from these sizes, for example "map_left_qloop_6", with one key
	 * per deck for each size.
	 */
	public final int[] qloopSizes = { 1, 2, 3, 4, 6, 8 };

	// controls track-specific audio filters.
	public static class FilterChain implements ListenerRegistry.Listener {
		/**
		 * Three IIRFilters per deck, linked so that lowFilter is the chain head given to the
		 * track. The EQ listeners drive the chain through setLow, setMid and setHigh; its own
		 * onEvent does nothing.
		 */
		public interface FilterListener {
		}

		public IIRFilter lowFilter = new IIRFilter();
		public IIRFilter midFilter = new IIRFilter();
		public IIRFilter highFilter = new IIRFilter();

		public FilterListener listener = null;

		public FilterChain() {
			// default values
			lowFilter.order = 150;
			lowFilter.resonance = 1.0;
			lowFilter.type = 2;

			midFilter.order = 1200;
			midFilter.resonance = 2.0;
			midFilter.type = 0;

			highFilter.order = 3000;
			highFilter.resonance = 1.0;
			highFilter.type = 1;

			lowFilter.updateFilter();
			midFilter.updateFilter();
			highFilter.updateFilter();

			// Links low to mid to high, so tracks only need the low filter as the head of the
			// chain, as setFilter does in attachLeftTrack and attachRightTrack.
			lowFilter.nativeAddFilter(
					lowFilter.handle, midFilter.handle);
			midFilter.nativeAddFilter(
					midFilter.handle, highFilter.handle);
		}

		// update UI listeners
		public void notifyUi() {
			// Copying listener to a local means a concurrent clear cannot slip between the null
			// check and the casts.
			FilterListener ui = listener;
			if (ui == null) return;


			// Each posted task gets both the slider position from toSlider and the raw cutoff
			// value.
			float low = (float) lowFilter.cutoff, mid =
					(float) midFilter.cutoff, high =
					(float) highFilter.cutoff;

			((MainActivity) ui).runOnUiThread(
					new EqLowTask(
							(MainActivity) ui,
							this, toSlider(low), low));
			((MainActivity) ui).runOnUiThread(
					new EqMidTask(
							(MainActivity) ui,
							this, toSlider(mid), mid));
			((MainActivity) ui).runOnUiThread(
					new EqHighTask(
							(MainActivity) ui,
							this, toSlider(high), high));
		}

		public void setHigh(float cutoff) {
			// The filter is recomputed even when no UI listener is set; only the UI post depends
			// on the listener.
			highFilter.cutoff = cutoff;
			highFilter.updateFilter();

			FilterListener ui = listener;
			if (ui == null) return;

			((MainActivity) ui).runOnUiThread(
					new EqHighTask(
							(MainActivity) ui,
							this, toSlider(cutoff), cutoff));
		}

		public void setLow(float cutoff) {
			lowFilter.cutoff = cutoff;
			lowFilter.updateFilter();

			FilterListener ui = listener;
			if (ui == null) return;

			((MainActivity) ui).runOnUiThread(
					new EqLowTask(
							(MainActivity) ui,
							this, toSlider(cutoff), cutoff));
		}

		public void setMid(float cutoff) {
			midFilter.cutoff = cutoff;
			midFilter.updateFilter();

			FilterListener ui = listener;
			if (ui == null) return;

			((MainActivity) ui).runOnUiThread(
					new EqMidTask(
							(MainActivity) ui,
							this, toSlider(cutoff), cutoff));
		}

		@Override
		public void onEvent(String event, MidiMessage message) {

		}

		/**
		 * Inverse of fromSlider. Positive values map linearly into the upper half: 10 gives 1.0.
		 * Other values use the log curve: -30 gives 0, and 0 gives about 0.502 rather than exactly
		 * 0.5.
		 */
		public static float toSlider(float db) {
			if (db > 0f)
				return (db / 20f) + .5f;
			return (float) Math.log(-30.55 / (db - .55)) / 8f;
		}

		public static float fromSlider(float slider) {
			// The upper half is linear, 20 units across 0.5 of slider travel: 0.75 gives 5 and 1.0
			// gives 10. The lower half is exponential: 0 gives -30.55 + 0.55 = -30, and 0.49 gives
			// about -0.056, close to the 0 at 0.5.
			if (slider >= .5) {
				return ((slider - .5f) * 20f);
			}
			return (float) (-30.55 / Math.exp(slider * 8f) + .55);
		}
	}
	/**
	 * The attach methods give each track this chain's lowFilter; the stop methods reset its native
	 * state with nativeReset after the track is released.
	 */
	public FilterChain leftFilters = new FilterChain();
	public FilterChain rightFilters = new FilterChain();

	// creates the vinyl controls for the input streams
	public final AudioStream.StreamListener streamListener =
			new AudioStream.StreamListener() {
		// A vinyl control is built only from a definition name in preferences. When findDefinition
		// returns 0, for example for the right deck's "None" default, the method returns without
		// changing the vinyl field or the stream callback.
		@Override
		public void onStreamReady(AudioStream stream) {
			if (stream == leftStream) {
				// check prefs for the name
				String defName = prefs.getString("control_vinyl_1",
						"Serato 2nd Side B");
				long def = VinylControl.findDefinition(defName);

				if (def == 0) return;
				// The vinyl is created with the stream's status and linked to a track already
				// loaded on that deck. It then becomes the stream's callback, so later audio from
				// this stream reaches the vinyl.
				leftVinyl = new VinylControl(def, leftStream.status);
				if (leftTrack != null) {
					leftTrack.linkControl(leftVinyl);
				}
				leftStream.setCallback(leftVinyl);
			} else if (stream == rightStream) {
				String defName = prefs.getString("control_vinyl_2",
						"None");
				long def = VinylControl.findDefinition(defName);

				if (def == 0) return;
				rightVinyl = new VinylControl(def, rightStream.status);
				if (rightTrack != null) {
					rightTrack.linkControl(rightVinyl);
				}
				rightStream.setCallback(rightVinyl);
			}
		}
	};

	// 1 = no stream, 2 = mono, 3 = not supported
	public final int getLeftStatus() {
		// reload's onDeviceStatusChange uses the same status codes for the right and output
		// streams.
		if (leftStream == null)
			return 1;
		return leftStream.getStatus();
	}

	public final ListenerRegistry.ResourceKey readBinding(String pref) {
		// "None" is matched without regard to case. Any exception from the ResourceKey constructor
		// is swallowed, so one malformed preference skips only its own binding.
		String binding = prefs.getString(pref, "None");

		if (!binding.equalsIgnoreCase("None")) {
			try {
				return new ListenerRegistry.ResourceKey(binding);
			} catch (Exception ignored) {}
		}

		return null;
	}

	public static void attachLeftTrack(MainEngine engine) {
		// Order: filter head, UI host and selection task, mixer input, vinyl link, then both level
		// factors reset to 1. Example: with crossfader 1, the new track plays at 1 × 1 × 0.7 =
		// 0.7.
		if (engine.leftFilters != null)
			engine.leftTrack.setFilter(engine.leftFilters.lowFilter);

		if (engine.uiHost != null) {
			Track track = engine.leftTrack;

			track.uiHost = (MainActivity) engine.uiHost;
			((MainActivity) engine.uiHost).runOnUiThread(
					new TrackSelectTask(
						(MainActivity) engine.uiHost, track));
		}
		engine.mixer.setLeftInput(engine.leftTrack);

		if (engine.leftVinyl != null) {
			engine.leftTrack.linkControl(engine.leftVinyl);
		}

		engine.leftGain = 1f;
		engine.leftVolume = 1f;
		engine.applyVolumes();
	}

	public static void attachRightTrack(MainEngine engine) {
		// Same steps as attachLeftTrack for the right deck, posting a ShowTrackTask instead of a
		// TrackSelectTask.
		if (engine.rightFilters != null)
			engine.rightTrack.setFilter(engine.rightFilters.lowFilter);

		if (engine.uiHost != null) {
			Track track = engine.rightTrack;

			track.uiHost = (MainActivity) engine.uiHost;
			((MainActivity) engine.uiHost).runOnUiThread(
					new ShowTrackTask(
						(MainActivity) engine.uiHost, track));
		}
		engine.mixer.setRightInput(engine.rightTrack);

		if (engine.rightVinyl != null) {
			engine.rightTrack.linkControl(engine.rightVinyl);
		}

		engine.rightVolume = 1f;
		engine.rightVolumeLevel = 1f;
		engine.applyVolumes();
	};

	public static MainEngine getInstance() {
		if (instance == null) {
			instance = new MainEngine();
		}

		return instance;
	}

	// true when exactly one deck has a vinyl control
	public boolean vinylOnRightOnly() {
		// Returns false when both decks have a vinyl control and when neither has one.
		if (leftVinyl == null && rightVinyl != null)
			return true;
		if (rightVinyl == null && leftVinyl != null)
			return true;
		return false;
	}

	public final ListenerRegistry.Listener crossfaderListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// Maps 0..127 onto 0..2, so 127 lands exactly on 2 and fully mutes the left deck in
			// applyVolumes. When swapped, 127 becomes 0.
			float newCrossfader = (2f * (float) message.getData2()) / 127f;

			if (vinylSwapped) {
				setCrossfader(2f - newCrossfader);
			} else {
				setCrossfader(newCrossfader);
			}
		}
	};

	public final void setCrossfader(float value) {
		// The UI task is posted only when the activity has a balanceBar; the volumes are applied
		// either way.
		crossfader = value;

		applyVolumes();
		UiHost ui = uiHost;

		if (ui != null && ((MainActivity) ui).balanceBar != null) {
			((MainActivity) ui).runOnUiThread(new BalanceTask(
					(MainActivity) ui, value));
		}
	}

	public static float toDecibels(float factor) {
		// 20 × log10: a factor of 1 gives 0, 10 gives 20 and 0.5 gives about -6.02; 0 gives
		// negative infinity.
		return (float) Math.log10(factor) * 20f;
	}

	// basic conversion. the volume knob is not linear.
	public static float gainToSlider(float gain) {
		// Uses the same two-part curve as FilterChain.toSlider, applied to decibels: gain 1 gives
		// slider 0.5, and gain 10 gives 20 dB and 1.5, so results above 1 are possible.
		float db = toDecibels(gain);
		return (db >= 0f) ? ((db / 20f) + .5f) :
				(float) Math.log(-30.55f / (db - .55f)) / 8f;
	}

	public static float sliderToGain(float slider) {
		// Above 0.5 this reduces to 10^(slider - 0.5): 1.0 gives about 3.162 and 0.5 gives 1.
		// Below 0.5 it uses FilterChain.fromSlider's curve as decibels: slider 0 gives -30 dB, a
		// gain of about 0.0316.
		return (float) ((slider >= .5) ? Math.pow(10,
				(20f * (slider - .5f)) / 20f) :
				Math.pow(10, (-30.55f / (float) Math.exp(slider * 8f) + .55f) / 20f));
	}

	public final ListenerRegistry.Listener leftGainListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// A controller value of 127 becomes slider 1 and a gain of about 3.16; 0 becomes about
			// 0.0316.
			float newGain = ((float) message.getData2()) / 127f;

			setLeftGain(sliderToGain(newGain));
		}
	};

	public final ListenerRegistry.Listener rightGainListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			float newGain = ((float) message.getData2()) / 127f;
			setRightGain(sliderToGain(newGain));
		}
	};
	public final ListenerRegistry.Listener leftVolumeListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// Volume is linear, with no curve: 64 gives about 0.504.
			float newVol = ((float) message.getData2()) / 127f;
			setLeftVolume(newVol);
		}
	};
	public final ListenerRegistry.Listener rightVolumeListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			float newVol = ((float) message.getData2()) / 127f;
			setRightVolume(newVol);
		}
	};
	public final ListenerRegistry.Listener leftEqHighListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// Each EQ listener converts the byte through fromSlider, so 0 sets -30, 127 sets 10
			// and 64 sets about 0.08.
			if (leftFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			leftFilters.setHigh(newValue);
		}
	};
	public final ListenerRegistry.Listener leftEqMidListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (leftFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			leftFilters.setMid(newValue);
		}
	};
	public final ListenerRegistry.Listener leftEqLowListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (leftFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			leftFilters.setLow(newValue);
		}
	};
	public final ListenerRegistry.Listener rightEqHighListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (rightFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			rightFilters.setHigh(newValue);
		}
	};
	public final ListenerRegistry.Listener rightEqMidListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (rightFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			rightFilters.setMid(newValue);
		}
	};
	public final ListenerRegistry.Listener rightEqLowListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (rightFilters == null) return;
			float newValue = FilterChain.fromSlider(((float) message.getData2()) / 127f);

			rightFilters.setLow(newValue);
		}
	};
	public final ListenerRegistry.Listener leftLoopListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// Loop, loop-point, play, cue and deck-switch listeners act only on a non-zero second
			// byte, treating zero as a release.
			if (message.getData2() == 0) return;

			if (leftTrack != null) {
				// Toggles based on the track's current loopEnabled flag.
				leftTrack.setLoopEnabled(!leftTrack.loopEnabled);
			}
		}
	};
	public final ListenerRegistry.Listener rightLoopListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			if (rightTrack != null) {
				rightTrack.setLoopEnabled(!rightTrack.loopEnabled);
			}
		}
	};

	public final ListenerRegistry.Listener leftLoopStartListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			if (leftTrack != null) {
				// The loop start is taken from the snapped playtime, not the raw position.
				leftTrack.setLoopStart(leftTrack.getSnappedPlaytime());
			}
		}
	};
	public final ListenerRegistry.Listener rightLoopStartListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			if (rightTrack != null) {
				rightTrack.setLoopStart(rightTrack.getSnappedPlaytime());
			}
		}
	};
	public final ListenerRegistry.Listener leftLoopEndListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			 if (leftTrack != null) {
			 	leftTrack.setLoopEnd(leftTrack.getSnappedPlaytime());
			 }
		}
	};
	public final ListenerRegistry.Listener rightLoopEndListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			if (rightTrack != null) {
				rightTrack.setLoopEnd(rightTrack.getSnappedPlaytime());
			}
		}
	};

	public final ListenerRegistry.Listener leftPlayListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;
			if (leftTrack == null) return;

			// Chooses resetPitch when the track's target speed is non-zero and applyPitch when it
			// is zero.
			if (leftTrack.getTargetSpeed() != 0f) {
				leftTrack.resetPitch();
			} else {
				leftTrack.applyPitch();
			}
		}
	};

	public final ListenerRegistry.Listener rightPlayListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;
			if (rightTrack == null) return;

			if (rightTrack.getTargetSpeed() != 0f) {
				rightTrack.resetPitch();
			} else {
				rightTrack.applyPitch();
			}
		}
	};

	public final ListenerRegistry.Listener leftSpeedListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			// Maps 0..127 onto 0.5..1.5 (64 gives about 1.004). Unlike the button listeners, this
			// reacts to every value, including 0.
			float newSpeed = (((float) message.getData2()) / 127f) + .5f;
			if (leftTrack != null)
				leftTrack.setPitch(newSpeed, false);
		}
	};
	public final ListenerRegistry.Listener rightSpeedListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			float newSpeed = (((float) message.getData2()) / 127f) + .5f;
			if (rightTrack != null)
				rightTrack.setPitch(newSpeed, false);
		}
	};

	public final ListenerRegistry.Listener quickDeckSwitchListener =
			new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String binding, MidiMessage message) {
			if (message.getData2() == 0) return;

			swapControllers();
		}
	};

	/**
	 * notifyCallback casts any registered callback to MainActivity.PadListenerImpl.
	 */
	public interface PadCallback {
	}

	/**
	 * Each pad addresses a cue slot by side and index on whichever track is currently loaded on
	 * that side, so a pad follows track changes without rebinding.
	 */
	public class CuePad implements ListenerRegistry.Listener {
		public Bitmap icon;

		// the side this pad is on: 0==left, 1==right
		public int side;
		// the index this pad refers to
		public int index;
		// text to display
		public String label;
		// color to use
		public int color;

		public PadCallback callback = null;

		public CuePad(int side, int index, int background,
					  int enabledBackground, String text, int color) {
			this.side = side;
			this.index = index;
			this.label = text;
			this.color = color;

			// The label is drawn in white at size 16, centred on a 48×48 ARGB bitmap.
			icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);

			Paint paint = new Paint();
			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(16f);
			Rect r = new Rect();

			paint.getTextBounds(text, 0, text.length(), r);
			// Centring uses the measured bounds: with width 10 and left 1, x = 24 - (5 + 1) = 18;
			// y subtracts bottom so the glyph box, not the baseline, is centred.
			float x = (48f / 2f) - ((r.width() / 2f) + r.left);
			float y = (48f / 2f) + ((r.height() / 2f) - r.bottom);

			new Canvas(icon).drawText(text, x, y, paint);
		}

		@Override
		public void onEvent(String binding, MidiMessage message) {
			// A set cue is a jump target; an unset one captures the snapped playtime, is marked
			// active, is saved with the track's metadata and notifies the pad callback. Jumping
			// does not notify.
			if (message.getData2() == 0) return;
			Track.Cue t = getCue();
			if (t == null) return;
			// the cue belongs to the track of this pad's side
			Track owner = getTrack();

			if (t.active) {
				owner.setPlaytime(t.position);
			} else {
				t.position = owner.getSnappedPlaytime();
				t.active = true;
				owner.saveMetadata();

				notifyCallback();
			}
		}

		public boolean isActive() {
			Track.Cue t = getCue();
			if (t == null) return false;

			return t.active;
		}

		/**
		 * Same effect as deleteListener, but without the press check, for calls from code rather
		 * than MIDI.
		 */
		public void clearPad() {
			if (getCue() == null)
				return;

			Track.Cue t = getCue();
			t.active = false;
			getTrack().saveMetadata();

			notifyCallback();
		}

		public void notifyCallback() {
			PadCallback cb = callback;
			if (cb != null) {
				((MainActivity.PadListenerImpl) cb).onPadChanged();
			}
		}

		public double getValue() {
			Track.Cue t = getCue();
			if (t == null) return 0.0d;

			return t.position;
		}

		public Track.Cue getCue() {
			// Returns null when the side has no track or the side is not 0 or 1, so every caller's
			// null check covers both cases.
			Track track = getTrack();
			if (track == null) return null;

			return getTrack().cues[index];
		}

		public ListenerRegistry.Listener deleteListener =
				new ListenerRegistry.Listener() {
			@Override
			public void onEvent(String binding, MidiMessage message) {
				if (message.getData2() == 0) return;
				Track.Cue t = getCue();
				if (t == null) return;

				t.active = false;
				getTrack().saveMetadata();

				notifyCallback();
			}
		};

		public Track getTrack() {
			// Reads the engine's current track fields on each call; there is no cached reference.
			switch (side) {
				case 0/* left */:
					return leftTrack;
				case 1/* right */:
					return rightTrack;
			}
			return null;
		}
	}
	/**
	 * Four left pads, then four right pads, each with indices 0–3. reload binds "map_cue_a" to
	 * "map_cue_d" to entries 0–3 and "map_cue_e" to "map_cue_h" to entries 4–7, so reordering the
	 * array changes which key drives which pad.
	 */
	public CuePad[] cuePads = {
		new CuePad(0, 0, R.drawable.left_cue_background,
				R.drawable.left_cue_en_background, "A", 0xFF000000),
		new CuePad(0, 1, R.drawable.left_cue_background,
				R.drawable.left_cue_en_background, "B", 0xFF58595B),
		new CuePad(0, 2, R.drawable.left_cue_background,
				R.drawable.left_cue_en_background, "C", 0xFF7D774D),
		new CuePad(0, 3, R.drawable.left_cue_background,
				R.drawable.left_cue_en_background, "D", 0xFFBAAD72),

		new CuePad(1, 0, R.drawable.right_cue_background,
				R.drawable.right_cue_en_background, "A", 0xFF39505B),
		new CuePad(1, 1, R.drawable.right_cue_background,
				R.drawable.right_cue_en_background, "B", 0xFF5A767A),
		new CuePad(1, 2, R.drawable.right_cue_background,
				R.drawable.right_cue_en_background, "C", 0xFF52281E),
		new CuePad(1, 3, R.drawable.right_cue_background,
				R.drawable.right_cue_en_background, "D", 0xFF965A2F),
	};

	public void reload(Context context) {
		// release the old stream if running
		if (leftStream != null) {
			leftStream.releaseStream();
			leftStream = null;
		}
		closeRightStream();
		closeOutputStream();
		releaseLeftVinyl();
		releaseRightVinyl();
		// make sure to clear it !!!
		clearMidiEndpoints();

		app = (FresherApplication) context.getApplicationContext();
		if (idleTimer == null || !idleTimer.isAlive()) {
			idleTimer = new IdleTimer();
			idleTimer.start();
		}

		AudioManager audioManager =
				(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		MidiManager midiManager =
				(MidiManager) context.getSystemService(Context.MIDI_SERVICE);
		UsbManager usbManager =
				UsbManager.getInstance();
		// These locals shadow the fields; the fields are replaced only after the device search,
		// once any existing stream has been closed.
		AudioStream leftStream = null, rightStream = null, outputStream = null;
		usbManager.init(context);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "custom" selects the USB streams; a missing AudioManager forces the same path.
		String manualDrivers = prefs.getString("driver_mode", "android");
		boolean isCustom =
				manualDrivers.equalsIgnoreCase("custom");

		if (audioManager == null)
			isCustom = true;

		String leftName = prefs.getString(
				"input_audio_device_1", "OMNI");
		String rightName =  prefs.getString(
				"input_audio_device_2", "None");
		// manual buffer sizes for usb streams
		int[] bufferSize = SettingsActivity.parseBufferSizes(
				prefs.getString("input_buffer_size", "4,4"));
		// Stays 4 in custom mode; otherwise it is replaced by the platform's output
		// frames-per-buffer property, which is also used for the native output stream.
		int defaultBuffer = 4;

		if (!isCustom) {
			defaultBuffer = Integer.parseInt(audioManager.getProperty(
					AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
			AudioDeviceInfo[] devices = audioManager.getDevices(
					AudioManager.GET_DEVICES_INPUTS);

			// Takes the first device matching each name. Because of the else-if, a device whose
			// name matches both left and right is used only for the left deck.
			for (AudioDeviceInfo adi : devices) {
				// convert it to the string name
				String real = SettingsActivity.deviceName(adi);

				Log.d("MainEngine.Reload", "key=" + real + "," +
						"value=" + leftName + ",match=" +
						real.equals(leftName));

				// check all inputs
				if (real.equals(leftName) && leftStream == null) {
					leftStream = new NativeAudioInputStream(
							adi,
							defaultBuffer,
							false);
					leftStream.deviceCallback = this;
				} else if (real.equals(rightName) && rightStream == null) {
					rightStream = new NativeAudioInputStream(
							adi,
							defaultBuffer,
							false);
					rightStream.deviceCallback = this;
				}
			}
		} else {
			// use stored usb audio streams
			for (UsbAudioStream stream : usbManager.inputAudioStreams) {
				// USB streams get the two parsed buffer values (buffer, then latency frames)
				// before attachStream, so the settings are in place when the stream is attached.
				String real = stream.usbDevice.name;

				if (real.equals(leftName) && leftStream == null) {
					stream.deviceCallback = this;
					stream.bufferFrames = bufferSize[0];
					stream.latencyFrames = bufferSize[1];

					usbManager.attachStream(stream);
					leftStream = stream;
				} else if (real.equals(rightName) && rightStream == null) {
					stream.deviceCallback = this;
					stream.bufferFrames = bufferSize[0];
					stream.latencyFrames = bufferSize[1];

					usbManager.attachStream(stream);
					rightStream = stream;
				}
			}
		}

		if (leftStream != null) {
			closeRightStream();
			this.leftStream = leftStream;

			if (leftVinyl != null)
				this.leftStream.setCallback(leftVinyl);

			// When the stream's closed flag is already set, onStreamReady runs at once instead of
			// waiting for the stream to report.
			this.leftStream.callback = streamListener;
			if (this.leftStream.closed && streamListener != null) {
				streamListener.onStreamReady(this.leftStream);
			}
		}
		if (rightStream != null) {
			closeRightStream();
			this.rightStream = rightStream;

			// if control is here
			if (rightVinyl != null)
				this.rightStream.setCallback(rightVinyl);

			this.rightStream.callback = streamListener;
			if (this.rightStream.closed && streamListener != null) {
				streamListener.onStreamReady(this.rightStream);
			}
		}

		// The output is chosen the same way: a native stream in platform mode, or a stored USB
		// stream in custom mode.
		String outputName = prefs.getString(
				"output_audio_device", "OMNI");
		int[] bufferSize2 = SettingsActivity.parseBufferSizes(
				prefs.getString("output_buffer_size", "4,4"));

		AudioDeviceInfo[] devices2 = null;
		boolean isBluetooth = false;

		if (audioManager != null) {
			devices2 = audioManager.getDevices(
					AudioManager.GET_DEVICES_OUTPUTS);

			for (AudioDeviceInfo adi : devices2) {
				// convert it to the string name
				String real = SettingsActivity.deviceName(adi);

				// isBluetooth becomes true when any output device is A2DP, whether or not it is
				// the selected one; it only controls the reroute warning.
				if (adi.getType() ==
						AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
					isBluetooth = true;

				if (!isCustom && real.equals(outputName) && outputStream == null) {
					outputStream = new NativeAudioOutputStream(
							adi,
							defaultBuffer);
					outputStream.deviceCallback = this;
				}
			}
		}
		if (isCustom) {
			// use stored usb audio streams
			for (UsbAudioStream stream : usbManager.outputAudioStreams) {
				String real = stream.usbDevice.name;

				if (real.equals(outputName) && outputStream == null) {
					stream.deviceCallback = this;
					stream.bufferFrames = bufferSize2[0];
					stream.latencyFrames = bufferSize2[1];
					usbManager.attachStream(stream);
					outputStream = stream;
				}
			}
		}
		if (outputStream != null) {
			closeOutputStream();
			this.outputStream = outputStream;
			// The mixer becomes the output stream's callback.
			this.outputStream.setCallback(mixer);
		}

		if (!isCustom && midiManager != null) {
			for (MidiDeviceInfo mdi : midiManager.getDevices()) {
				// Platform MIDI devices get one connection each, prefixed with the device's
				// "product" property; USB MIDI streams are prefixed with the device name. All
				// share midiMapper.
				String name = mdi.getProperties().getString("product");
				EventDispatcher endpoint =
						new AndroidMidiConnection(midiManager, mdi);

				endpoint.prefix = name;
				endpoint.listeners = (ListenerRegistry) midiMapper;
				midiEndpoints.add(endpoint);
			}
			// The engine listens for device removal on the main looper, once.
			midiManager.unregisterDeviceCallback(this);
			midiManager.registerDeviceCallback(this,
					new Handler(Looper.getMainLooper()));
		} else if (isCustom) {
			for (UsbMidiInStream stream : usbManager.midiInStreams) {
				String real = stream.device.name;

				usbManager.attachStream(stream);
				stream.prefix = real;
				stream.listeners = (ListenerRegistry) midiMapper;
				midiEndpoints.add(stream);
			}
		}
		// Streams are started only after selection, vinyl setup and endpoint creation are
		// complete.
		if (this.leftStream != null) {
			this.leftStream.start();
		}
		if (this.rightStream != null) {
			this.rightStream.start();
		}
		if (this.outputStream != null) {
			this.outputStream.start();
		}

		// Runs after the streams start, so their status codes are current when the
		// unsupported-device message is built.
		onDeviceStatusChange();

		// Both registry maps are emptied before rebinding, because listener objects from the
		// previous reload would otherwise stay attached.
		midiMapper.wildcardListeners.clear();
		midiMapper.listenersByKey.clear();
		final String initTag = "midi_is_init";
		// Only while the init flag is unset are two default bindings written, together with the
		// flag; after that, user edits to these keys are never overwritten.
		if (!prefs.getBoolean(initTag, false)) {
			prefs.edit()
					.putString("map_crossfader",
							"0010b000@OMNI")
					.putString("map_left_volume",
							"0007b000@OMNI")
					.putBoolean(initTag, true).apply();
		}

		// Each binding is read through readBinding, so keys that are absent, "None" or unparsable
		// are skipped with no error.
		ListenerRegistry.ResourceKey binding = readBinding(
				"map_crossfader");
		if (binding != null) {
			midiMapper.addListener(binding, crossfaderListener);
		}

		// gain & volume
		binding = readBinding("map_left_gain");
		if (binding != null)
			midiMapper.addListener(binding, leftGainListener);
		binding = readBinding("map_right_gain");
		if (binding != null)
			midiMapper.addListener(binding, rightGainListener);
		binding = readBinding("map_left_volume");
		if (binding != null)
			midiMapper.addListener(binding, leftVolumeListener);
		binding = readBinding("map_right_volume");
		if (binding != null)
			midiMapper.addListener(binding, rightVolumeListener);

		// eq
		binding = readBinding("map_left_eq_high");
		if (binding != null)
			midiMapper.addListener(binding, leftEqHighListener);
		binding = readBinding("map_left_eq_mid");
		if (binding != null)
			midiMapper.addListener(binding, leftEqMidListener);
		binding = readBinding("map_left_eq_low");
		if (binding != null)
			midiMapper.addListener(binding, leftEqLowListener);

		binding = readBinding("map_right_eq_high");
		if (binding != null)
			midiMapper.addListener(binding, rightEqHighListener);
		binding = readBinding("map_right_eq_mid");
		if (binding != null)
			midiMapper.addListener(binding, rightEqMidListener);
		binding = readBinding("map_right_eq_low");
		if (binding != null)
			midiMapper.addListener(binding, rightEqLowListener);

		// cue pads
		binding =
				readBinding("map_cue_a");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[0]);
		binding = readBinding(
				"map_delete_cue_a");
		if (binding != null)
			midiMapper.addListener(binding,
					cuePads[0].deleteListener);
		binding = readBinding(
				"map_cue_b");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[1]);
		binding = readBinding(
				"map_delete_cue_b");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[1].deleteListener);
		binding = readBinding(
				"map_cue_c");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[2]);
		binding = readBinding(
				"map_delete_cue_c");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[2].deleteListener);
		binding = readBinding(
				"map_cue_d");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[3]);
		binding = readBinding(
				"map_delete_cue_d");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[3].deleteListener);
		binding = readBinding(
				"map_cue_e");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[4]);
		binding = readBinding(
				"map_delete_cue_e");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[4].deleteListener);
		binding = readBinding(
				"map_cue_f");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[5]);
		binding = readBinding(
				"map_delete_cue_f");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[5].deleteListener);
		binding = readBinding(
				"map_cue_g");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[6]);
		binding = readBinding(
				"map_delete_cue_g");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[6].deleteListener);
		binding = readBinding(
				"map_cue_h");
		if (binding != null)
			midiMapper.addListener(binding, cuePads[7]);
		binding = readBinding(
				"map_delete_cue_h");
		if (binding != null)
			midiMapper.addListener(binding,
				cuePads[7].deleteListener);

		binding = readBinding(
				"map_left_loop");
		if (binding != null)
			midiMapper.addListener(binding, leftLoopListener);
		binding = readBinding(
				"map_right_loop");
		if (binding != null)
			midiMapper.addListener(binding, rightLoopListener);

		binding = readBinding(
				"map_left_loop_start");
		if (binding != null)
			midiMapper.addListener(binding, leftLoopStartListener);
		binding = readBinding(
				"map_right_loop_start");
		if (binding != null)
			midiMapper.addListener(binding, rightLoopStartListener);
		binding = readBinding(
				"map_left_loop_end");
		if (binding != null)
			midiMapper.addListener(binding, leftLoopEndListener);
		binding = readBinding(
				"map_right_loop_end");
		if (binding != null)
			midiMapper.addListener(binding, rightLoopEndListener);

		binding = readBinding(
				"map_left_speed");
		if (binding != null)
			midiMapper.addListener(binding, leftSpeedListener);
		binding = readBinding(
				"map_right_speed");
		if (binding != null)
			midiMapper.addListener(binding, rightSpeedListener);

		binding = readBinding(
				"map_left_play");
		if (binding != null)
			midiMapper.addListener(binding, leftPlayListener);
		binding = readBinding(
				"map_right_play");
		if (binding != null)
			midiMapper.addListener(binding, rightPlayListener);

		binding = readBinding("map_quick_deck_switch");
		if (binding != null) {
			midiMapper.addListener(binding, quickDeckSwitchListener);
		}

		// Qloops
		for (int size : qloopSizes) {
			// A new QLoopListener is made for each bound key, carrying the deck side and the size
			// value.
			binding = readBinding("map_left_qloop_" + size);
			if (binding != null) {
				midiMapper.addListener(binding,
						new QLoopListener(true, size));
			}

			binding = readBinding("map_right_qloop_" + size);
			if (binding != null) {
				midiMapper.addListener(binding,
						new QLoopListener(false, size));
			}
		}

		// Defaults to true; only the dialog's checkbox writes it.
		boolean warnReroute = prefs.getBoolean(
				"warn_reroute", true);
		// only check for usb driver mode
		if (isCustom && !isBluetooth && warnReroute && dialogHost != null) {
			// Shown only in custom driver mode, when no A2DP output exists, the warning is still
			// enabled and a dialog host is set.
			final ErrorDialog alert = dialogHost.createDialog();

			alert.title = alert.getContext().getText(R.string.direct_lane);
			alert.message = alert.getContext().getText(R.string.direct_lane_warning);

			alert.positiveListener = (dialog, which) -> {
               Intent intent = new Intent(
                       Intent.ACTION_MAIN, null);
               // Starts the Bluetooth settings screen through the context passed to reload.
               intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
               context.startActivity(intent);

               dialog.dismiss();
           };
			alert.positiveText = "Go Bluetooth Settings";
			alert.setNegativeButton(android.R.string
					.cancel, (dialog, which) -> {
               dialog.dismiss();
             });
			alert.checkBoxListener = (dialog, which) -> {
				// Stores the inverse of the checkbox: ticking "Do not show again" writes
				// warn_reroute = false. When no live CheckBox exists, the dialog's checkBoxChecked
				// flag is used.
				ErrorDialog shown = (ErrorDialog) dialog;
				CheckBox checkBox = shown.checkBox;
				prefs.edit()
						.putBoolean("warn_reroute",
						!((checkBox != null) ?
								checkBox.isChecked() :
								shown.checkBoxChecked)).apply();
			};
			alert.checkBoxText = "Do not show again";
			alert.checkBoxChecked = false;

			dialogHost.showDialog(alert);
		}
	}

	public void setLeftGain(float newGain) {
		// only if there's a track
		if (leftTrack != null) {
			// The same value is stored as leftGain and as the track's playbackRate, and levels are
			// recomputed only when a track is loaded. The UI is updated even with no track.
			this.leftGain = newGain;
			leftTrack.playbackRate = newGain;

			applyVolumes();
		}

		UiHost ui = uiHost;
		if (ui != null && ((MainActivity) ui).leftGainBar != null) {
			((MainActivity) ui).runOnUiThread(new LeftGainTask(
					(MainActivity) ui, newGain));
		}
	}

	public void setLeftVolume(float newVolume) {
		// only if there's a track
		if (leftTrack != null) {
			// With no track loaded, the value is dropped but still shown in the UI, so the UI and
			// leftVolume can differ until the next call.
			this.leftVolume = newVolume;
			applyVolumes();
		}

		UiHost ui = uiHost;
		if (ui != null && ((MainActivity) ui).leftVolumeBar != null) {
			((MainActivity) ui).runOnUiThread(new LeftVolumeTask(
					(MainActivity) ui, newVolume));
		}
	}

	@Override
	public void onDeviceRemoved(MidiDeviceInfo device) {
		// Marks and removes only the first platform MIDI connection whose device info equals the
		// removed device; the immediate return keeps the removal from disturbing the loop's index.
		for (int i = 0; i < midiEndpoints.size(); i++) {
			if (midiEndpoints.get(i) instanceof AndroidMidiConnection) {
				AndroidMidiConnection endpoint =
						(AndroidMidiConnection) midiEndpoints.get(i);

				if (endpoint.device != null &&
						endpoint.device.getInfo().equals(device)) {
					endpoint.failed = true;
					midiEndpoints.remove(endpoint);
					return;
				}
			}
		}
	}

	// deal with unsupported devices. dialog explanation
	@Override
	public void onDeviceStatusChange() {
		// Status 2 and 3 add a line for each of the left, right and output streams; 1 and any
		// other code add nothing. Example: left 2 and output 3 give two lines.
		String nonMono = "";

		if (getLeftStatus() == 2)
			nonMono = Strings.concatTwo(nonMono,
					"Selected left input device is only mono and is not supported\n");
		else if (getLeftStatus() == 3)
			nonMono = "Selected left input device is not supported\n";

		// A missing stream counts as status 1, so it never adds to the message.
		int rightStatus = (rightStream != null) ?
				rightStream.getStatus() : 1;
		if (rightStatus == 2)
			nonMono = Strings.concatTwo(nonMono,
					"Selected right input device is only mono is not supported\n");
		else if (rightStatus == 3)
			nonMono = Strings.concatTwo(nonMono,
					"Selected right input device is not supported\n");

		int outputStatus = (outputStream != null) ?
				outputStream.getStatus() : 1;
		if (outputStatus == 2)
			nonMono = Strings.concatTwo(nonMono,
					"Selected output device is only mono is not supported");
		else if (outputStatus == 3)
			nonMono = Strings.concatTwo(nonMono,
					"Selected output device is not supported\n");

		// The dialog appears only when at least one line was added and a dialog host is set;
		// statusListener is refreshed in every case.
		if (!nonMono.equalsIgnoreCase("") && dialogHost != null) {
			ErrorDialog alert = dialogHost.createDialog();

			alert.message = nonMono;
			alert.title = "Unsupported device";
			alert.setPositiveButton(android.R.string.ok,
					(dialog, which) -> {
				dialog.dismiss();
			});

			dialogHost.showDialog(alert);
		}

		// update main
		if (statusListener != null)
			statusListener.refreshSummaries();
	}

	public void setRightGain(float newGain) {
		// only if there's a track
		if (rightTrack != null) {
			// The value is written to rightVolume, which applyVolumes multiplies with
			// rightVolumeLevel, and also to the right track's playbackRate.
			this.rightVolume = newGain;
			rightTrack.playbackRate = newGain;

			applyVolumes();
		}

		UiHost ui = uiHost;
		if (ui != null && ((MainActivity) ui).rightGainBar != null) {
			((MainActivity) ui).runOnUiThread(
					new RightGainTask(
					(MainActivity) ui, newGain));
		}
	}

	public void setRightVolume(float newVolume) {
		if (rightTrack != null) {
			// As on the left, a value sent with no track loaded updates only the UI.
			this.rightVolumeLevel = newVolume;
			applyVolumes();
		}

		UiHost ui = uiHost;

		if (ui != null && ((MainActivity) ui).rightVolumeBar != null) {
			((MainActivity) ui).runOnUiThread(
					new RightVolumeTask(
					(MainActivity) ui, newVolume));
		}
	}

	public void swapControllers() {
		// Acts only when exactly one deck has a vinyl control; in that case the swap moves it to
		// the other deck.
		if (!vinylOnRightOnly()) {
			return;
		}

		// toggle detection
		vinylSwapped = !vinylSwapped;

		VinylControl left = leftVinyl;
		leftVinyl = rightVinyl;
		rightVinyl = left;

		/* only do offset syncing for the same track on both decks*/
		if (leftTrack != null && rightTrack != null &&
				leftTrack.title.equals(rightTrack.title)) {
			// sync the track offsets before swapping control
			// over to the newly attached controller
			if (leftTrack.isControllerLinked()) {
				// When both decks hold the same title, the deck that still has a controller linked
				// gives its playtime to the other deck before the links change, so the position
				// carries over.
				rightTrack.setPlaytime(
						leftTrack.getPlaytime());
			} else if (rightTrack.isControllerLinked()) {
				leftTrack.setPlaytime(
						rightTrack.getPlaytime());
			}
		}

		// do the actual link on the track here
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (leftTrack != null)
					leftTrack.linkControl(leftVinyl);
				if (rightTrack != null)
					rightTrack.linkControl(rightVinyl);

				if (uiHost != null) {
					((MainActivity) uiHost).onControllersSwapped();
				}
			}
		});

		// Mirrors the crossfader to follow the swapped decks: 0.3 becomes 1.7 and 2 becomes 0.
		setCrossfader(2f - crossfader);
	}

	// unloads the left track, then starts nextStep if given
	public final void stopLeftTrack(Thread nextStep) {
		if (leftTrack != null) {
			// The track is flagged cancelled and removed from the mixer before release, so the
			// mixer no longer holds it when its resources go.
			leftTrack.cancelled = true;

			UiHost ui = uiHost;
			if (ui != null) ((MainActivity) ui).onLeftTrackUnloaded();

			mixer.setLeftInput(null);

			// catch up on cues before the release()
			for (CuePad pad : cuePads) {
				// The comparison relies on leftTrack still being set; once it is nulled below,
				// getTrack for the left pads returns null.
				if (pad.getTrack() == leftTrack) {
					pad.notifyCallback();
				}
			}

			leftTrack.release();
			leftTrack = null;

			// The chain's native state is reset so the next track starts from a fresh filter
			// state.
			leftFilters.lowFilter.nativeReset(leftFilters.lowFilter.handle);
		}
		// nextStep is started even when no track was loaded.
		if (nextStep != null) {
			nextStep.start();
		}
	}

	public final void stopRightTrack(Thread nextStep) {
		// Same steps as stopLeftTrack for the right deck, its mixer input and its filter chain.
		if (rightTrack != null) {
			rightTrack.cancelled = true;

			UiHost ui = uiHost;
			if (ui != null) ((MainActivity) ui).onRightTrackUnloaded();

			mixer.setRightInput(null);

			// catch up on cues before the release()
			for (CuePad pad : cuePads) {
				// is the pad the same track? update it
				if (pad.getTrack() == rightTrack) {
					pad.notifyCallback();
				}
			}

			rightTrack.release();
			rightTrack = null;

			rightFilters.lowFilter.nativeReset(rightFilters.lowFilter.handle);
		}
		if (nextStep != null) {
			nextStep.start();
		}
	}

	public boolean isSameTrack() {
		// Compares titles only, the same test swapControllers uses before syncing playtimes.
		return ((leftTrack != null && rightTrack != null)
				&& (leftTrack.title.equals(rightTrack.title)));
	}
	// "unassign" controllers
	public final void releaseLeftVinyl() {
		if (leftVinyl != null) {
			// A zero handle means the native side is already released; zeroing it after
			// nativeRelease keeps a second call from releasing it again.
			if (leftVinyl.handle != 0) {
				VinylControl.nativeRelease(
						leftVinyl.handle);
				leftVinyl.handle = 0;
			}
			leftVinyl = null;
		}
	}
	public final void releaseRightVinyl() {
		if (rightVinyl != null) {
			if (rightVinyl.handle != 0) {
				VinylControl.nativeRelease(
						rightVinyl.handle);
				rightVinyl.handle = 0;
			}
			rightVinyl = null;
		}
	}
	// "unassign" streams
	public final void closeOutputStream() {
		// releaseStream is called before the field is cleared, so the stream is released before
		// the engine drops it.
		if (outputStream != null) {
			outputStream.releaseStream();
			outputStream = null;
		}
	}
	public final void closeRightStream() {
		if (rightStream != null) {
			rightStream.releaseStream();
			rightStream = null;
		}
	}
	public final void clearMidiEndpoints() {
		// Each endpoint is detached before the list is emptied, so no dropped endpoint is left
		// attached to the registry.
		for (EventDispatcher ep : midiEndpoints) {
			ep.detach();
		}
		midiEndpoints.clear();
	}

	// releases streams, vinyl controls, tracks and midi endpoints
	public void release() {
		// release audio streams
		if (leftStream != null) {
			// Same teardown as the start of reload, and it also unloads both tracks with no
			// follow-up thread; afterwards running is false.
			leftStream.releaseStream();
			leftStream = null;
		}
		closeRightStream();
		closeOutputStream();
		// release vinyl controls
		releaseLeftVinyl();
		releaseRightVinyl();
		// release loaded tracks
		stopLeftTrack(null);
		stopRightTrack(null);

		clearMidiEndpoints();

		running = false;
	}
}
