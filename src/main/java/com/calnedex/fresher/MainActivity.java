/*
 * Sets up the two-deck mixer screen. It registers itself with the MainEngine instance as UI host,
 * dialog host and listener of both filter chains, and wires every bar and toggle so that only user
 * changes reach the engine. It starts the engine's reload only when the engine is not already
 * running. While resumed, it refreshes the deck texts every 100 ms. Chosen tracks come back
 * through onActivityResult, which stops the matching deck and passes it a loader thread. Engine
 * callbacks that touch views hop to the main thread through runOnUiThread or the handler.
 */
package com.calnedex.fresher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.engine.ErrorDialog;
import app.engine.LeftCacheLoader;
import app.engine.LeftTrackLoader;
import app.engine.MainEngine;
import app.engine.RightCacheLoader;
import app.engine.RightTrackLoader;

import java.io.File;
import java.util.Locale;

/**
 * The launcher and main screen: both decks and the mixer. It hosts the engine's UI, dialogs, track
 * and filter callbacks, and drives the engine from the bars and toggles on user changes only.
 */
public class MainActivity extends AppCompatActivity implements MainEngine.UiHost, MainEngine.DialogHost,
        Track.UiHost, MainEngine.FilterChain.FilterListener {
    /**
     * A single instance is shared by every cue pad, set in onCreate.
     */
    public class PadListenerImpl implements MainEngine.PadCallback {
        public void onPadChanged() {
            // posted: a deck being stopped still holds its track when its pads report
            handler.post(() -> refreshDisplay());
        }
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Refreshes the decks' texts about every 100 ms while the screen is resumed. */
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshDisplay();
            // Reposting itself keeps the loop going from onResume until removeCallbacks in onPause
            // stops it.
            handler.postDelayed(this, 100);
        }
    };

    /** Posts the Stop notification once the service that cancels a leftover one exists. */
    public final ServiceConnection notificationService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Also starting the bound service makes it a started service, so it no longer lives
            // only as long as this binding.
            startService(new Intent(MainActivity.this, KillNotificationService.class));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Recreating a channel with an existing id on each connect does no harm. Low
            // importance keeps the notification silent.
            notificationManager.createNotificationChannel(
                    new NotificationChannel("fresher", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // Tapping Stop sends a broadcast to StopReceiver; the intent is immutable.
            PendingIntent stop = PendingIntent.getBroadcast(MainActivity.this, 0,
                    new Intent(MainActivity.this, StopReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            // The fixed id 666 means each reconnect replaces the notification rather than adding
            // another, and setOngoing keeps the user from swiping it away.
            notificationManager.notify(666, new Notification.Builder(MainActivity.this, "fresher")
                    .setSmallIcon(R.drawable.ic_audiotrack_black_18dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                    .build());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public MainEngine engine;
    /**
     * The dialog currently shown; showDialog dismisses it before showing a new one.
     */
    public ErrorDialog dialog = null;
    public TextView leftTitleText, rightTitleText, statusText;
    public TrackView leftTrackView, rightTrackView, leftOverview, rightOverview;
    public ProgressBar leftProgressBar, rightProgressBar;
    public ImageToggleButton leftPlayToggle, rightPlayToggle, leftSnapToggle, rightSnapToggle;
    public RoundSeekBar leftPitchBar, rightPitchBar, leftGainBar, rightGainBar, leftVolumeBar, rightVolumeBar,
            leftEqLowBar, leftEqMidBar, leftEqHighBar, rightEqLowBar, rightEqMidBar, rightEqHighBar;
    public SeekBar balanceBar;

    /** Calls onChange(progress / max) when the user moves the bar. */
    public interface BarChange {
        /**
         * value is progress divided by max, from 0 to 1 for a bar whose minimum is 0.
         */
        void onChange(float value);
    }

    /**
     * This replaces any listener already on the bar. Changes made in code, such as
     * bindTrackControls' setProgress, arrive with fromUser false and do not reach change.
     */
    public static void onUserChange(SeekBar bar, BarChange change) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 with max 100 gives 0.25. The float cast avoids integer
                // division, which would give 0.
                if (fromUser) change.onChange(progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public static void setDefault(RoundSeekBar bar, float value) {
        // Stores value as a fraction of the bar's max, for example 0.5 with max 200 stores 100,
        // and then resets the bar.
        bar.setDefault((int) (value * bar.getMax()));
        bar.resetProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The engine comes from getInstance and is not owned by this activity. These assignments
        // take over from any earlier activity, and onDestroy clears the hosts only while they
        // still point here.
        engine = MainEngine.getInstance();
        engine.uiHost = this;
        engine.dialogHost = this;
        engine.leftFilters.listener = this;
        engine.rightFilters.listener = this;
        PadListenerImpl padListener = new PadListenerImpl();
        // Every cue pad gets the same listener instance.
        for (MainEngine.CuePad pad : engine.cuePads) {
            pad.callback = padListener;
        }

        leftTitleText = findViewById(R.id.leftTitleText);
        rightTitleText = findViewById(R.id.rightTitleText);
        statusText = findViewById(R.id.statusText);
        leftTrackView = findViewById(R.id.leftTrackView);
        rightTrackView = findViewById(R.id.rightTrackView);
        leftOverview = findViewById(R.id.leftOverview);
        rightOverview = findViewById(R.id.rightOverview);
        leftProgressBar = findViewById(R.id.leftProgressBar);
        rightProgressBar = findViewById(R.id.rightProgressBar);
        leftPlayToggle = findViewById(R.id.leftPlayToggle);
        rightPlayToggle = findViewById(R.id.rightPlayToggle);
        leftSnapToggle = findViewById(R.id.leftSnapToggle);
        rightSnapToggle = findViewById(R.id.rightSnapToggle);
        leftPitchBar = findViewById(R.id.leftPitchBar);
        rightPitchBar = findViewById(R.id.rightPitchBar);
        leftGainBar = findViewById(R.id.leftGainBar);
        rightGainBar = findViewById(R.id.rightGainBar);
        leftVolumeBar = findViewById(R.id.leftVolumeBar);
        rightVolumeBar = findViewById(R.id.rightVolumeBar);
        leftEqLowBar = findViewById(R.id.leftEqLowBar);
        leftEqMidBar = findViewById(R.id.leftEqMidBar);
        leftEqHighBar = findViewById(R.id.leftEqHighBar);
        rightEqLowBar = findViewById(R.id.rightEqLowBar);
        rightEqMidBar = findViewById(R.id.rightEqMidBar);
        rightEqHighBar = findViewById(R.id.rightEqHighBar);
        balanceBar = findViewById(R.id.balanceBar);
        // eqView is a static field of TrackView, so every TrackView sees the view found here.
        TrackView.eqView = findViewById(R.id.eqView);
        leftOverview.vertical = true;
        rightOverview.vertical = true;

        // Defaults are where the engine starts: pitch 1, gain 1, full volume, 0 dB.
        for (RoundSeekBar bar : new RoundSeekBar[] {leftPitchBar, rightPitchBar}) setDefault(bar, .5f);
        // Gain bars default to the position gainToSlider gives for gain 1, and their listeners
        // convert back with sliderToGain.
        for (RoundSeekBar bar : new RoundSeekBar[] {leftGainBar, rightGainBar}) setDefault(bar, MainEngine.gainToSlider(1f));
        for (RoundSeekBar bar : new RoundSeekBar[] {leftVolumeBar, rightVolumeBar}) setDefault(bar, 1f);
        // EQ bars default to the position FilterChain.toSlider gives for 0.
        for (RoundSeekBar bar : new RoundSeekBar[] {leftEqLowBar, leftEqMidBar, leftEqHighBar,
                rightEqLowBar, rightEqMidBar, rightEqHighBar}) setDefault(bar, MainEngine.FilterChain.toSlider(0f));
        // Runs after this activity became the filter listener and after every bar was found, so
        // whatever the chains report reaches existing views.
        engine.leftFilters.notifyUi();
        engine.rightFilters.notifyUi();

        onUserChange(leftGainBar, v -> engine.setLeftGain(MainEngine.sliderToGain(v)));
        onUserChange(rightGainBar, v -> engine.setRightGain(MainEngine.sliderToGain(v)));
        onUserChange(leftVolumeBar, v -> engine.setLeftVolume(v));
        onUserChange(rightVolumeBar, v -> engine.setRightVolume(v));
        onUserChange(leftEqLowBar, v -> engine.leftFilters.setLow(MainEngine.FilterChain.fromSlider(v)));
        onUserChange(leftEqMidBar, v -> engine.leftFilters.setMid(MainEngine.FilterChain.fromSlider(v)));
        onUserChange(leftEqHighBar, v -> engine.leftFilters.setHigh(MainEngine.FilterChain.fromSlider(v)));
        onUserChange(rightEqLowBar, v -> engine.rightFilters.setLow(MainEngine.FilterChain.fromSlider(v)));
        onUserChange(rightEqMidBar, v -> engine.rightFilters.setMid(MainEngine.FilterChain.fromSlider(v)));
        onUserChange(rightEqHighBar, v -> engine.rightFilters.setHigh(MainEngine.FilterChain.fromSlider(v)));
        // The crossfader spans 0 to 2, and the middle of the bar, 0.5, gives 1.
        onUserChange(balanceBar, v -> engine.setCrossfader(2f * v));
        onUserChange(leftPitchBar, v -> {
            // Pitch spans 0.5 to 1.5, so the bar's middle gives 1, matching the 0.5 default. A
            // move with no track loaded is ignored.
            if (engine.leftTrack != null) engine.leftTrack.setPitch(.5f + v, true);
        });
        onUserChange(rightPitchBar, v -> {
            if (engine.rightTrack != null) engine.rightTrack.setPitch(.5f + v, true);
        });
        // One listener serves both play toggles and picks the deck by button: checked applies the
        // track's pitch, unchecked resets it.
        ImageToggleButton.OnCheckedChangeListener play = (button, checked, fromUser) -> {
            Track track = button == leftPlayToggle ? engine.leftTrack : engine.rightTrack;
            // Changes not made by the user, and decks without a track, leave the engine alone.
            if (!fromUser || track == null) return;
            if (checked) track.applyPitch();
            else track.resetPitch();
        };
        leftPlayToggle.setOnCheckedChangeListener(play);
        rightPlayToggle.setOnCheckedChangeListener(play);
        ImageToggleButton.OnCheckedChangeListener snap = (button, checked, fromUser) -> {
            Track track = button == leftSnapToggle ? engine.leftTrack : engine.rightTrack;
            if (!fromUser || track == null) return;
            // The snap setting is saved with the track's metadata right away.
            track.snapToBeat = checked;
            track.saveMetadata();
        };
        leftSnapToggle.setOnCheckedChangeListener(snap);
        rightSnapToggle.setOnCheckedChangeListener(snap);

        // Request code 1 marks the left deck and 2 the right; onActivityResult treats any code
        // other than 1 as the right deck.
        findViewById(R.id.leftOpenButton).setOnClickListener(
                v -> startActivityForResult(new Intent(this, ChooseTrackActivity.class), 1));
        findViewById(R.id.rightOpenButton).setOnClickListener(
                v -> startActivityForResult(new Intent(this, ChooseTrackActivity.class), 2));
        findViewById(R.id.settingsButton).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        // Nothing here clears running, so an activity created again skips the reload.
        if (!engine.running) {
            engine.running = true;
            engine.reload(this);
        }
        // BIND_AUTO_CREATE creates the service if needed; the notification is posted once
        // onServiceConnected runs.
        bindService(new Intent(this, KillNotificationService.class), notificationService, BIND_AUTO_CREATE);
        // The tutorial opens on every launch until show_tutorial is stored as false; a missing key
        // counts as true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_tutorial", true)) {
            startActivity(new Intent(this, TutorialActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity becomes the dialog host again each time it comes to the front.
        engine.dialogHost = this;
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is not in front.
        handler.removeCallbacks(refresher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate.
        unbindService(notificationService);
        // The hosts are cleared only while they still point here, so a newer activity that already
        // registered keeps its hooks; the filter listeners below are cleared regardless.
        if (engine.uiHost == this) engine.uiHost = null;
        if (engine.dialogHost == this) engine.dialogHost = null;
        engine.leftFilters.listener = null;
        engine.rightFilters.listener = null;
    }

    /** -99 is a cached track, -98 a media file decoded into files/cache/<name>. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data or no URI loads nothing.
        if (data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Any request code other than 1 loads the right deck.
        boolean left = requestCode == 1;
        Thread loader;
        if (resultCode == -99) {
            // For a cached track, the URI's path is the file itself.
            File file = new File(uri.getPath());
            loader = left ? new LeftCacheLoader(engine, file) : new RightCacheLoader(engine, file);
        } else if (resultCode == -98) {
            // The decoded file goes under files/cache and takes the URI's last segment as its
            // name; for example, a URI ending in song decodes to <filesDir>/cache/song.
            File file = new File(getFilesDir() + "/cache/" + uri.getLastPathSegment());
            loader = left ? new LeftTrackLoader(engine, uri, file, this) : new RightTrackLoader(engine, uri, file, this);
        } else {
            // Result codes other than -99 and -98 load nothing.
            return;
        }
        // The loader thread is handed to the stop call rather than started here.
        if (left) engine.stopLeftTrack(loader);
        else engine.stopRightTrack(loader);
    }

    public static void showStatus(MainActivity activity, String text) {
        activity.statusText.setText(text);
    }

    /**
     * Uses the right title when the track is the engine's right track, and the left one otherwise,
     * even for a track on neither deck.
     */
    public void bindTrackInfo(Track track) {
        (track == engine.rightTrack ? rightTitleText : leftTitleText).setText(track.title);
    }

    public void bindTrackControls(Track track) {
        RoundSeekBar pitchBar = track == engine.rightTrack ? rightPitchBar : leftPitchBar;
        // This is the inverse of the pitch bar listener: pitch 1.0 with max 100 gives progress 50.
        pitchBar.setProgress((int) ((track.pitch - .5) * pitchBar.getMax()));
    }

    /** Title, playtime and length, tempo, loops and set cues of each deck. */
    public void refreshDisplay() {
        // Each refresh overwrites the title set by bindTrackInfo with the full deck text.
        leftTitleText.setText(deckText(engine.leftTrack));
        rightTitleText.setText(deckText(engine.rightTrack));
    }

    public String deckText(Track track) {
        // An empty deck shows no text.
        if (track == null) return "";
        StringBuilder text = new StringBuilder(track.title).append("  ")
                .append(Track.formatTime(track.getPlaytime())).append(" / ")
                .append(Track.formatTime(track.getDuration()));
        // The shown tempo is the base bpm times pitch: 120 bpm at pitch 1.1 shows about 132.0.
        // Locale.US keeps the decimal point a dot.
        if (track.bpm != 0) text.append(String.format(Locale.US, "  %.1f bpm", track.bpm * track.pitch));
        if (track.loopEnabled) text.append("  loop");
        if (track.qloopEnabled) text.append("  qloop ").append(track.qloopBars);
        for (MainEngine.CuePad pad : engine.cuePads) {
            // Only pads on this deck's track that are active add their labels.
            if (pad.getTrack() == track && pad.isActive()) text.append("  ").append(pad.label);
        }
        return text.toString();
    }

    public void onLeftTrackFinished() {
        // View work hops to the main thread, while notifyUi below runs on the calling thread.
        runOnUiThread(() -> {
            leftProgressBar.setVisibility(View.GONE);
            refreshDisplay();
        });
        engine.leftFilters.notifyUi();
    }

    public void onRightTrackFinished() {
        runOnUiThread(() -> {
            rightProgressBar.setVisibility(View.GONE);
            refreshDisplay();
        });
        engine.rightFilters.notifyUi();
    }

    public void onLeftTrackUnloaded() {
        runOnUiThread(() -> clearDeck(leftTrackView, leftOverview, leftPlayToggle, leftTitleText, R.id.leftOpenButton));
    }

    public void onRightTrackUnloaded() {
        runOnUiThread(() -> clearDeck(rightTrackView, rightOverview, rightPlayToggle, rightTitleText, R.id.rightOpenButton));
    }

    /**
     * Resets one deck's views and shows its open button again. It must run on the main thread, as
     * both callers here ensure through runOnUiThread.
     */
    public void clearDeck(TrackView trackView, TrackView overview, ImageToggleButton playToggle, TextView title, int openButton) {
        trackView.setTrack(null);
        overview.setTrack(null);
        playToggle.setChecked(false);
        title.setText("");
        findViewById(openButton).setVisibility(View.VISIBLE);
    }

    public void onTrackLoadFailed() {
        runOnUiThread(() -> {
            showStatus(this, "Could not open the track");
            // The failed deck is not passed in, so the open button of every deck that is still
            // empty is shown again.
            if (engine.leftTrack == null) findViewById(R.id.leftOpenButton).setVisibility(View.VISIBLE);
            if (engine.rightTrack == null) findViewById(R.id.rightOpenButton).setVisibility(View.VISIBLE);
        });
    }

    public void onRightTrackLoadFailed() {
        // Handled the same as the general failure, so the right deck gets no special treatment.
        onTrackLoadFailed();
    }

    public void onLoopChanged(Track track) {
        runOnUiThread(() -> refreshDisplay());
    }

    public void onTempoChanged(Track track) {
        runOnUiThread(() -> refreshDisplay());
    }

    public void onControllersSwapped() {
        runOnUiThread(() -> refreshDisplay());
    }

    @Override
    public ErrorDialog createDialog() {
        // Built with this activity as context and AlertDialogTheme as style.
        return new ErrorDialog(this, R.style.AlertDialogTheme);
    }

    @Override
    public void showDialog(ErrorDialog alert) {
        runOnUiThread(() -> {
            // At most one dialog is open at a time: the previous one is dismissed before the new
            // one replaces it.
            if (dialog != null) dialog.dismiss();
            // updateViews runs before show, and both run on the main thread.
            alert.updateViews();
            dialog = alert;
            alert.show();
        });
    }
}
