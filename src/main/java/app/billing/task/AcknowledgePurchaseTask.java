/*
 * Acknowledges one purchase through the client's bound billing service. It sends the app's package
 * name, the purchase token and an extras bundle that carries the library version. A remote failure
 * is logged and swallowed. On success the response code and debug message are read from the reply,
 * and call() returns null in both cases.
 */
package app.billing.task;

import android.os.Bundle;

import app.internal.billing.BillingHelper;

import java.util.Objects;
import java.util.concurrent.Callable;

public final class AcknowledgePurchaseTask implements Callable {
  public final BillingClient client;
  public final Purchase purchase;
  public final BillingListener listener;

  public AcknowledgePurchaseTask(
      BillingClient client,
      Purchase purchase,
      BillingListener listener) {
    this.client = client;
    this.purchase = purchase;
    this.listener = listener;
  }

  @Override
  public final Object call() {
    Bundle response;
    try {
      Bundle extraParams = new Bundle();
      extraParams.putString("playBillingLibraryVersion", client.billingLibraryVersion);
      response = client.service.acknowledgePurchase(
          9, client.context.getPackageName(), purchase.purchaseToken, extraParams);
    } catch (Exception e) {
      String exceptionText = String.valueOf(e);
      BillingHelper.logWarning("BillingClient", new StringBuilder(exceptionText.length() + 32).append("Error acknowledge purchase; ex: ").append(exceptionText).toString());
      // Only the listener's presence is checked; no result is delivered to it.
      Objects.requireNonNull(listener);
      return null;
    }
    // The code and message returned here are not used, and nothing below branches on them.
    BillingHelper.getResponseCode(response, "BillingClient");
    BillingHelper.getDebugMessage(response, "BillingClient");
    Objects.requireNonNull(listener);
    return null;
  }
}
