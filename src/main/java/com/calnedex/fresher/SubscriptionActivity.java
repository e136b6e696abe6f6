/*
 * Shows the first subscription offer from the application's SKU list: the price with its currency
 * code, the billing period in words and the trial length in days. While resumed, the activity
 * registers itself on the application as an update listener and activity callback, then asks it to
 * connect; onStop removes both. A view refresh called off the UI thread is reposted onto it, and
 * an update notice from the application closes the screen.
 */
package com.calnedex.fresher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

public class SubscriptionActivity extends Activity implements FresherApplication.UpdateListener, FresherApplication.ActivityCallback {
    public FresherApplication app;

    public void updateSkuDetails() {
        Log.d("Subscription", "onSkuListUpdated");
        if (app == null) return;
        // Billing answers arrive on a worker thread; the views are set on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> updateSkuDetails());
            return;
        }
        // Nothing is shown until at least one SKU has arrived, and only the first is used.
        if (app.skuDetailsList == null || app.skuDetailsList.size() < 1)
            return;

        SkuDetails sku = app.skuDetailsList.get(0);

        TextView priceText = findViewById(R.id.priceText);
        priceText.setText(sku.getPriceCurrencyCode() + sku.getPrice());

        TextView freqText = findViewById(R.id.frequencyText);
        String freq = sku.getSubscriptionPeriod();
        // Periods are ISO 8601 durations; an empty one means a one-time purchase, and codes not
        // listed here are shown as they are.
        if (freq == null || freq.isEmpty()) freq = "One time";
        else if (freq.equalsIgnoreCase("P4W")) freq = "4-Weekly";
        else if (freq.equalsIgnoreCase("P1M")) freq = "Monthly";
        else if (freq.equalsIgnoreCase("P3M")) freq = "3 Month";
        else if (freq.equalsIgnoreCase("P6M")) freq = "6 Month";
        else if (freq.equalsIgnoreCase("P1Y")) freq = "Yearly";
        freqText.setText(freq);

        TextView trialText = findViewById(R.id.trialText);
        String trailPeriod = sku.getFreeTrialPeriod();
        if (trailPeriod == null || trailPeriod.isEmpty()) {
            trialText.setText("No trail period");
        } else {
            int days = 0;
            int value = 0;
            // Adds up the W and D parts of the ISO trial duration, so "P1W3D" gives 7 + 3 = 10
            // days; other letters are skipped without clearing the pending number.
            for (int i = 0; i < trailPeriod.length(); i++) {
                char d = trailPeriod.charAt(i);
                if ('0' <= d && d <= '9') {
                    d -= '0';
                    value = value * 10 + d;
                } else {
                    if (d == 'W') {
                        days += value * 7;
                    } else if (d == 'D') {
                        days += value;
                    } else continue;
                    value = 0;
                }
            }
            trialText.setText("With " + days + " days free trial");
        }
    }

    @Override
    public void onUpdate() {
        if (app == null) return;
        // Any update notice from the application closes this screen.
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button subscribeBtn = findViewById(R.id.subscribeBtn);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        FresherApplication app = (FresherApplication) getApplication();
        this.app = app;

        // The guard keeps repeated resumes from adding this activity twice.
        if (!app.listeners.contains(this))
            app.listeners.add(this);
        app.activityCallback = this;
        // Called after registering, so this activity is already listening when connect runs.
        app.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (app != null) {
            app.listeners.remove(this);
            app.activityCallback = null;
        }
    }
}
