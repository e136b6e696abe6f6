/*
 * Runnable that shows a left-deck gain on the left gain bar and in the status text.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

import java.util.Locale;

public class LeftGainTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public LeftGainTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // The result of gainToSlider is multiplied by the bar's maximum and truncated to int,
        // while the status shows toDecibels of the same value.
        activity.leftGainBar.setProgress((int)
                (MainEngine.gainToSlider(value) * activity.leftGainBar.getMax()));
        MainActivity.showStatus(activity,
                String.format(Locale.US, "Track Gain: %.1fdb", MainEngine.toDecibels(value)));
    }
}
