/*
 * Runs on the billing client's worker thread. It calls the service's getPurchases page by page,
 * passing each page's continuation token, until a page comes back without one. Every exit path
 * calls report exactly once and then returns, so the ResultCallback hears one outcome, posted to
 * the client's main-looper handler.
 */
package app.billing.task;

import android.os.Bundle;

import app.internal.billing.BillingHelper;

import com.android.billingclient.api.Purchase;
import com.calnedex.fresher.FresherApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Fetches the owned purchases of one SKU type, page by page, and reports once through the
 * listener, on the main thread.
 */
public final class QueryPurchasesTask implements Callable {
  public final BillingClient client;
  public final String skuType;
  public final ResultCallback listener;

  public QueryPurchasesTask(BillingClient client, String skuType, ResultCallback listener) {
    this.client = client;
    this.skuType = skuType;
    this.listener = listener;
  }

  @Override
  public final Object call() {
    List<Purchase> purchases = new ArrayList<>();
    // Null asks for the first page.
    String continuationToken = null;
    do {
      Bundle response;
      try {
        // Uses API version 3. A RemoteException, or a null service, lands in the catch and reports
        // SERVICE_DISCONNECTED with the purchases gathered so far.
        response = client.service.getPurchases(3, client.context.getPackageName(), skuType, continuationToken);
      } catch (Exception e) {
        BillingHelper.logWarning("BillingClient", "Got exception trying to get purchases: " + e + "; try to reconnect");
        report(Results.SERVICE_DISCONNECTED, purchases);
        return null;
      }
      // A null bundle yields 6 and ends the query here with that code; a bundle with no
      // RESPONSE_CODE counts as 0.
      int responseCode = BillingHelper.getResponseCode(response, "BillingClient");
      if (responseCode != 0) {
        report(new BillingResult(responseCode,
            BillingHelper.getDebugMessage(response, "BillingClient")), purchases);
        return null;
      }
      ArrayList<String> dataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // The two lists are paired by index, so for example 3 data entries with 2 signatures end the
      // query with ERROR.
      if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
        BillingHelper.logWarning("BillingClient", "Bundle returned from getPurchase() has no or inconsistent purchase lists.");
        report(Results.ERROR, purchases);
        return null;
      }
      for (int i = 0; i < dataList.size(); i++) {
        try {
          purchases.add(new Purchase(dataList.get(i), signatureList.get(i)));
        } catch (JSONException e) {
          BillingHelper.logWarning("BillingClient", "Got an exception trying to decode the purchase: " + e);
          // Unlike the other failures, a decode error reports an empty list rather than the
          // purchases already collected.
          report(Results.ERROR, new ArrayList<Purchase>());
          return null;
        }
      }
      continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
    } while (continuationToken != null && !continuationToken.isEmpty());
    report(Results.OK, purchases);
    return null;
  }

  /** The listener hears the outcome on the main thread, as the billing library delivers it. */
  private void report(BillingResult result, List<Purchase> purchases) {
    // The listener is cast to FresherApplication.QueryListener. The lambda captures result and
    // purchases, and runs on the main thread after call has returned.
    client.handler.post(() -> ((FresherApplication.QueryListener) listener).onQueryResult(result, purchases));
  }
}
