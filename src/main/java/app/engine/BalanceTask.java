/*
 * Runnable that shows a stored balance value on the activity's balance bar and in the status text.
 */
package app.engine;

import com.calnedex.fresher.MainActivity;

import java.util.Locale;

public class BalanceTask implements Runnable {

    public final MainActivity activity;
    public final float value;

    public BalanceTask(MainActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // The value is halved before scaling, so value 1.0 with a bar maximum of 100 gives
        // progress 50.
        activity.balanceBar.setProgress((int) (value / 2.0 * activity.balanceBar.getMax()));
        MainActivity.showStatus(activity,
                String.format(Locale.US, "Balance: %.2f", value / 2));
    }
}
