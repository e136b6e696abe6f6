/*
 * Looks up product details for a list of SKU items by querying the client's billing service in
 * batches and decoding each returned JSON string into a SkuDetails kept in one list. A remote
 * exception, a null reply, an error code, a missing list or bad JSON each stops the whole query
 * and is reported once through skuDetailsResponse with a nonzero code. Only when every batch
 * succeeds is it called with code 0 and the full list. skuDetailsResponse stores that list on the
 * application object and calls matchPurchases. It then decrements the application's
 * pending-request counter and ends the billing connection when that counter reaches zero.
 */
package app.billing.task;

import android.os.Bundle;
import android.util.Log;

import app.internal.billing.BillingHelper;
import app.util.Strings;

import com.android.billingclient.api.SkuDetails;
import com.calnedex.fresher.FresherApplication;
import com.calnedex.fresher.SubscriptionActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class QuerySkuDetailsTask implements Callable {
  public final BillingClient client;
  public final String skuType;
  public final List skuList;
  public final SkuCallback listener;

  public QuerySkuDetailsTask(
      BillingClient client,
      String skuType,
      List skuList,
      SkuCallback listener) {
    this.client = client;
    this.skuType = skuType;
    this.skuList = skuList;
    this.listener = listener;
  }

  @Override
  public final Object call() {
    int size = this.skuList.size();
    int start = 0;
    ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
    String message = "";
    // Requests are sent in chunks of at most 20 SKUs.
    while (start < size) {
      int end = start + 20;
      // The upper bound is clamped to size, so with 45 items the chunks are [0,20), [20,40) and
      // [40,45).
      ArrayList chunk = new ArrayList(this.skuList.subList(start, end > size ? size : end));
      ArrayList skuIds = new ArrayList();
      int chunkSize = chunk.size();
      for (int i = 0; i < chunkSize; i++) {
        // Items in skuList must be SkuItem instances; anything else throws ClassCastException
        // here.
        skuIds.add(((SkuItem) chunk.get(i)).sku);
      }
      Bundle request = new Bundle();
      request.putStringArrayList("ITEM_ID_LIST", skuIds);
      request.putString("playBillingLibraryVersion", this.client.billingLibraryVersion);
      Bundle response = null;
      try {
        // The service method depends on subscriptionsSupported, and only the extra-params variant
        // also receives the chunk of SkuItem objects through buildExtraParams.
        if (this.client.subscriptionsSupported) {
          response = this.client.service.getSkuDetailsExtraParams(10, this.client.context.getPackageName(), this.skuType, request, BillingHelper.buildExtraParams(this.client.extraSupported, this.client.extraFlag, this.client.billingLibraryVersion, null, chunk));
        } else {
          response = this.client.service.getSkuDetails(3, this.client.context.getPackageName(), this.skuType, request);
        }
      } catch (Exception e) {
        String exceptionText = String.valueOf(e);
        BillingHelper.logWarning("BillingClient", new StringBuilder(exceptionText.length() + 63).append("querySkuDetailsAsync got a remote exception (try to reconnect).").append(exceptionText).toString());
        // Details gathered from earlier chunks are passed along, but with a nonzero code
        // skuDetailsResponse only logs the message.
        skuDetailsResponse("Service connection is disconnected.", skuDetailsList, -1);
        return null;
      }
      if (response == null) {
        BillingHelper.logWarning("BillingClient", "querySkuDetailsAsync got null sku details list");
        skuDetailsResponse("Item is unavailable for purchase.", skuDetailsList, 4);
        return null;
      }
      // A reply without DETAILS_LIST always ends the query: its own nonzero code is forwarded, or
      // code 6 if it reported 0.
      if (!response.containsKey("DETAILS_LIST")) {
        int responseCode = BillingHelper.getResponseCode(response, "BillingClient");
        String debugMessage = BillingHelper.getDebugMessage(response, "BillingClient");
        if (responseCode != 0) {
          BillingHelper.logWarning("BillingClient", new StringBuilder(50).append("getSkuDetails() failed. Response code: ").append(responseCode).toString());
          skuDetailsResponse(debugMessage, skuDetailsList, responseCode);
          return null;
        }
        BillingHelper.logWarning("BillingClient", "getSkuDetails() returned a bundle with neither an error nor a detail list.");
        skuDetailsResponse(debugMessage, skuDetailsList, 6);
        return null;
      }
      ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
      if (detailsList == null) {
        BillingHelper.logWarning("BillingClient", "querySkuDetailsAsync got null response list");
        skuDetailsResponse("Item is unavailable for purchase.", skuDetailsList, 4);
        return null;
      }
      for (int i = 0; i < detailsList.size(); i++) {
        String json = detailsList.get(i);
        try {
          // One undecodable entry ends the whole query and drops the details already collected
          // from this chunk and earlier ones.
          SkuDetails skuDetails = new SkuDetails(json);
          String detailsText = String.valueOf(skuDetails);
          BillingHelper.logInfo("BillingClient", new StringBuilder(detailsText.length() + 17).append("Got sku details: ").append(detailsText).toString());
          skuDetailsList.add(skuDetails);
        } catch (JSONException e) {
          BillingHelper.logWarning("BillingClient", "Got a JSON exception trying to decode SkuDetails.");
          message = "Error trying to decode SkuDetails.";
          skuDetailsList = null;
          skuDetailsResponse(message, skuDetailsList, 6);
          return null;
        }
      }
      // Once end has passed size, start exceeds size and the loop stops.
      start = end;
      message = "";
    }
    // Reached only after every chunk succeeded; an empty skuList gets here directly and reports
    // code 0 with an empty list.
    skuDetailsResponse(message, skuDetailsList, 0);
    return null;
  }

  /**
   * Each return from call() is preceded by exactly one call here, so each completed task
   * decrements pendingRequests once.
   */
  private void skuDetailsResponse(String message, ArrayList<SkuDetails> skuDetails, int responseCode) {
    // The listener must be the application's SkuListener, whose app field reaches the shared
    // application state.
    FresherApplication.SkuListener skuListener = (FresherApplication.SkuListener) this.listener;
    if (responseCode == 0) {
      Log.d("Billing", Strings.newBuilder("querySkuDetailsAsync: got ").append(skuDetails.size()).toString());
      FresherApplication fresherApplication = skuListener.app;
      // The new list replaces the previous one before matchPurchases runs, so matching works on
      // these details.
      fresherApplication.skuDetailsList = skuDetails;
      fresherApplication.matchPurchases();
      Log.d("Billing", "onSkuListUpdate call, " + skuListener.app.activityCallback);
      FresherApplication.ActivityCallback activityCallback = skuListener.app.activityCallback;
      // The registered activity callback is cast to SubscriptionActivity before updateSkuDetails
      // is called.
      if (activityCallback != null) {
        ((SubscriptionActivity) activityCallback).updateSkuDetails();
      }
    } else {
      Log.d("Billing", "querySkuDetailsAsync: " + message);
    }
    skuListener.app.pendingRequests--;
    // Only the request that brings the counter to zero closes the connection.
    if (skuListener.app.pendingRequests == 0) {
      skuListener.app.billingClient.endConnection();
    }
  }
}
