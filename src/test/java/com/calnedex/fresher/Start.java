package com.calnedex.fresher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: boots the manifest's launcher activity under Robolectric and plays the host's part (a
 * speaker with its frames-per-buffer property, a pass-through decoder for the given PCM WAV file, the
 * billing stand-in as the Play Store's service). The user's part comes as properties: file (a PCM WAV
 * file), deck (left or right), device (the output as Settings stores it), seconds (how long to play)
 * and screenshot (the PNG to write). It prints what each deck shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(System.getProperty("file", "")).getAbsoluteFile();
        boolean left = !"right".equals(System.getProperty("deck", "left"));
        double seconds = Double.parseDouble(System.getProperty("seconds", "5"));
        Host.speaker(app, 256);
        Host.playStore(app);
        Uri uri = Uri.fromFile(file);
        Host.wav(app, uri, file.toPath());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("output_audio_device", System.getProperty("device", "Speaker")).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        activity.findViewById(left ? R.id.leftOpenButton : R.id.rightOpenButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, -98, new Intent().setData(uri));
        View progress = activity.findViewById(left ? R.id.leftProgressBar : R.id.rightProgressBar);
        long end = System.currentTimeMillis() + 60000;
        do {
            DeckFixture.idle(200);
        } while (progress.getVisibility() != View.GONE && System.currentTimeMillis() < end);
        activity.findViewById(left ? R.id.leftPlayToggle : R.id.rightPlayToggle).performClick();
        DeckFixture.idle((long) (seconds * 1000));

        System.out.println("Left deck:  " + ((TextView) activity.findViewById(R.id.leftTitleText)).getText());
        System.out.println("Right deck: " + ((TextView) activity.findViewById(R.id.rightTitleText)).getText());
        System.out.println("Status:     " + ((TextView) activity.findViewById(R.id.statusText)).getText());
        String screenshot = System.getProperty("screenshot", "target/start.png");
        save(activity, new File(screenshot));
        System.out.println("Screenshot: " + screenshot);
    }

    /** The window with the waveform surfaces in the places their views keep for them. */
    static void save(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        for (int id : new int[] {R.id.leftTrackView, R.id.leftOverview, R.id.rightTrackView, R.id.rightOverview}) {
            TrackView view = activity.findViewById(id);
            view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            int[] location = new int[2];
            view.getLocationInWindow(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            TrackView.drawTrack(view, canvas);
            canvas.restore();
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
