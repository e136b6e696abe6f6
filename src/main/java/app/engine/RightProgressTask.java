/*
 * Runnable that sets the right progress bar from a stored fraction.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

public class RightProgressTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public RightProgressTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // This uses a fixed factor of 100 rather than the bar's maximum, so 0.42 gives 42.
        activity.rightProgressBar.setProgress((int) (value * 100));
    }
}
