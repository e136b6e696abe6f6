package app.internal.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

/** Logging and the reading and building of the Play billing service's bundles. */
public final class BillingHelper {
  public static void logInfo(String tag, String message) {
    Log.i(tag, message);
  }

  public static void logWarning(String tag, String message) {
    Log.w(tag, message);
  }

  /** RESPONSE_CODE of the bundle; 6 (error) without a bundle, 0 when the bundle has none. */
  public static int getResponseCode(Bundle bundle, String tag) {
    if (bundle == null) {
      logWarning(tag, "Unexpected null bundle received!");
      // 6 is the same code as Results.ERROR.
      return 6;
    }
    Object code = bundle.get("RESPONSE_CODE");
    if (code == null) {
      logInfo(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
      // A bundle without RESPONSE_CODE reads as success, so an empty bundle counts as OK.
      return 0;
    }
    if (code instanceof Integer) {
      return (Integer) code;
    }
    logWarning(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
    // Only an Integer is accepted. A Long or any other type reads as error 6.
    return 6;
  }

  /** DEBUG_MESSAGE of the bundle, or "". */
  public static String getDebugMessage(Bundle bundle, String tag) {
    if (bundle == null) {
      logWarning(tag, "Unexpected null bundle received!");
      return "";
    }
    Object message = bundle.get("DEBUG_MESSAGE");
    // A missing or non-string DEBUG_MESSAGE also yields "".
    return message instanceof String ? (String) message : "";
  }

  /** The extra parameters sent with a SKU details request. */
  public static Bundle buildExtraParams(boolean enablePendingPurchases, boolean subscriptionsUpdate,
      String libraryVersion, String accountId, List skuItems) {
    Bundle bundle = new Bundle();
    bundle.putString("playBillingLibraryVersion", libraryVersion);
    if (enablePendingPurchases) {
      bundle.putBoolean("enablePendingPurchases", true);
    }
    if (subscriptionsUpdate) {
      bundle.putBoolean("SKU_DETAILS_EXTRA_PARAMS", true);
    }
    // A null account leaves the key out instead of storing null.
    if (accountId != null) {
      bundle.putString("accountName", accountId);
    }
    return bundle;
  }
}
