/*
 * A broadcast receiver whose onReceive only logs the response code read from the intent's extras.
 */
package app.billing.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.internal.billing.BillingHelper;

/** Receives PURCHASES_UPDATED; registered once, as its flag tells. */
public final class PurchasesUpdatedReceiver extends BroadcastReceiver {
  public final BroadcastManager manager;
  /**
   * BillingClient.endConnection checks this flag before unregistering and clears it afterwards.
   */
  public boolean registered = false;

  public PurchasesUpdatedReceiver(BroadcastManager manager) {
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // getResponseCode gives 6 when the extras are null and 0 when they lack RESPONSE_CODE.
    BillingHelper.logInfo("BillingClient", "Purchases updated, response code "
        + BillingHelper.getResponseCode(intent.getExtras(), "BillingBroadcastManager"));
  }
}
