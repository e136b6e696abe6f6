/*
 * Stand-in for Google Play's billing service (a host): the start and the tests register it as the
 * Play Store's service. It answers unpaid: it owns no purchase unless a test's own call adds one,
 * and it gives the details of the SKUs it is asked for from the small catalogue it holds.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    public final Map<String, String> catalogue = new LinkedHashMap<>();
    public final Map<String, JSONObject> purchasesByToken = new LinkedHashMap<>();

    public PlayBillingService() {
        catalogue.put("basic_monthly", "{\"productId\":\"basic_monthly\",\"type\":\"subs\",\"price\":\"4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
                + "\"freeTrialPeriod\":\"P1W\",\"title\":\"Basic monthly\",\"description\":\"Monthly subscription\"}");
    }

    /** For a test's own call only: the user now owns this purchase (Play's purchase JSON). */
    public void addPurchase(String purchaseJson) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        purchasesByToken.put(purchase.optString("purchaseToken"), purchase);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && apiVersion <= 10 && ("subs".equals(type) || "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            response.putInt("RESPONSE_CODE", 5);
            response.putString("DEBUG_MESSAGE", "ITEM_ID_LIST is missing");
            return response;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            String json = catalogue.get(sku);
            if (json != null && json.contains("\"type\":\"" + type + "\"")) {
                details.add(json);
            }
        }
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getSkuDetailsExtraParams(int apiVersion, String packageName, String type, Bundle skusBundle,
            Bundle extraParams) {
        return getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // This stub ignores continuationToken and returns every match in one answer with no
        // continuation token, whereas the Play service can split owned purchases over several
        // calls.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchasesByToken.values()) {
            String json = catalogue.get(purchase.optString("productId"));
            if (packageName.equals(purchase.optString("packageName")) && json != null
                    && json.contains("\"type\":\"" + type + "\"")) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                // Each signature is empty here, where Play signs each purchase's data with the
                // app's licensing key.
                signatures.add("");
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        Bundle response = new Bundle();
        JSONObject purchase = purchasesByToken.get(purchaseToken);
        if (purchase == null) {
            response.putInt("RESPONSE_CODE", 8);
            response.putString("DEBUG_MESSAGE", "Item not owned");
            return response;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException e) {
            response.putInt("RESPONSE_CODE", 6);
            return response;
        }
        response.putInt("RESPONSE_CODE", 0);
        return response;
    }
}
