/*
 * Runnable that shows a left-deck volume on the left volume bar and in the status text.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

import java.util.Locale;

public class LeftVolumeTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public LeftVolumeTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // A value of 0.75 with a bar maximum of 200 gives progress 150 and the status "Left
        // Volume: 75%".
        activity.leftVolumeBar.setProgress((int) (value * activity.leftVolumeBar.getMax()));
        MainActivity.showStatus(activity,
                String.format(Locale.US, "Left Volume: %.0f%%", value * 100));
    }
}
