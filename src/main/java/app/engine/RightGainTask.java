/*
 * Runnable that shows a right-deck gain on the right gain bar and in the status text.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

import java.util.Locale;

public class RightGainTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public RightGainTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // The result of gainToSlider is multiplied by the bar's maximum and truncated to int,
        // while the status shows toDecibels of the same value.
        activity.rightGainBar.setProgress((int)
                (MainEngine.gainToSlider(value) * activity.rightGainBar.getMax()));
        MainActivity.showStatus(activity,
                String.format(Locale.US, "Track Gain: %.1fdb", MainEngine.toDecibels(value)));
    }
}
