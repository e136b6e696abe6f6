/*
 * Runnable that shows a right-deck volume on the right volume bar and in the status text.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

import java.util.Locale;

public class RightVolumeTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public RightVolumeTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // A value of 0.75 with a bar maximum of 200 gives progress 150 and the status "Right
        // Volume: 75%".
        activity.rightVolumeBar.setProgress((int) (value * activity.rightVolumeBar.getMax()));
        MainActivity.showStatus(activity,
                String.format(Locale.US, "Right Volume: %.0f%%", value * 100));
    }
}
