/*
 * Keeps the app's subscription state: loads the native library, connects a billing client to the
 * Play billing service, then loads the subscription SKU details and the owned subscriptions.
 * connect() starts or reuses the connection, and its setup listener calls queryProducts(), which
 * starts one async request for each list that is still null. The callbacks fill skuDetailsList and
 * purchases and acknowledge purchased subscriptions. They also refresh the registered
 * UpdateListeners and the subscription activity. pendingRequests counts the requests in flight,
 * and the connection is ended when it drops to zero.
 */
package com.calnedex.fresher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import app.billing.task.AcknowledgePurchaseTask;
import app.billing.task.BillingClient;
import app.billing.task.BillingListener;
import app.billing.task.BillingResult;
import app.billing.task.BillingServiceConnection;
import app.billing.task.BillingSetupListener;
import app.billing.task.BroadcastManager;
import app.billing.task.CallbackNotifier;
import app.billing.task.PurchasesUpdatedListener;
import app.billing.task.PurchasesUpdatedReceiver;
import app.billing.task.QueryPurchasesTask;
import app.billing.task.QuerySkuDetailsTask;
import app.billing.task.ResultCallback;
import app.billing.task.ResultNotifier;
import app.billing.task.Results;
import app.billing.task.SkuCallback;
import app.billing.task.SkuItem;
import app.billing.task.StartNotifier;
import app.internal.billing.BillingHelper;
import app.internal.billing.FixedArrayList;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the BillingListener handed to the billing client and used for acknowledgement
 * results.
 */
public class FresherApplication extends Application implements BillingListener {
	public interface ActivityCallback {
	}
	public interface UpdateListener {
		void onUpdate();
	}
	public abstract class SkuListener implements SkuCallback {
		public final FresherApplication app = FresherApplication.this;

		public abstract void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list);
	}
	public interface QueryListener extends ResultCallback {
		void onQueryResult(BillingResult result, List<Purchase> list);
	}

	/**
	 * SKU ids this app accepts; the static block adds its only entry, so both the SKU query and
	 * the purchase filter use this one list.
	 */
	public static List<String> skuIds = new ArrayList<>();
	public BillingClient billingClient;
	public PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
	};
	/**
	 * Null means the SKU details have not been loaded yet; connect() and queryProducts() treat
	 * null, not emptiness, as the cue to query again.
	 */
	public List<SkuDetails> skuDetailsList = null;
	/**
	 * Set to an empty list as soon as the purchase query starts, so a failed query is not retried
	 * by later connect() calls.
	 */
	public List<Purchase> purchases = null;

	/**
	 * Count of async queries still running; each finished callback decrements it, and the one that
	 * reaches zero ends the connection.
	 */
	public int pendingRequests = 0;

	public List<UpdateListener> listeners = new ArrayList<>();

	/**
	 * Cast to SubscriptionActivity wherever it is used, so any other implementation would throw
	 * ClassCastException.
	 */
	public ActivityCallback activityCallback = null;

	static {
		System.loadLibrary("native-lib");
		skuIds.add("basic_monthly");
	}

	public void connect() {
		// If both lists are already loaded, no connection is made; only the listeners and the
		// activity are refreshed (else branch).
		if (skuDetailsList == null || purchases == null) {
			if (billingClient == null) {
				if (purchasesListener == null) {
					throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
				}

				// The client is created once and kept, so later connect() calls reuse it and read
				// its connectionState.
				billingClient = new BillingClient(null, true, this, purchasesListener);
			}

			// Check if client is already connected
			if (billingClient.connectionState == 0) {
				BillingSetupListener stateListener = new BillingSetupListener() {
					@Override
					public void onBillingSetupFinished(BillingResult result) {
						// Only a response code of 0 leads to queryProducts(); every other setup
						// result is dropped silently.
						if (result.responseCode == 0) {
							queryProducts();
						}
					}
				};

				// Start the connection to the billing service
				BillingClient client = billingClient;
				if (client.isReady()) {
					BillingHelper.logInfo("BillingClient", "Service connection is valid. No need to re-initialize.");
					// An already ready client skips binding and reports OK straight away, so the
					// queries run at once.
					stateListener.onBillingSetupFinished(Results.OK);
				} else if (client.connectionState == 1) {
					BillingHelper.logWarning("BillingClient", "Client is already in the process of connecting to billing service.");
					stateListener.onBillingSetupFinished(Results.ALREADY_CONNECTING);
				} else if (client.connectionState == 3) {
					BillingHelper.logWarning("BillingClient",
							"Client was already closed and can't be reused. Please create another instance.");
					stateListener.onBillingSetupFinished(Results.SERVICE_DISCONNECTED);
				} else {
					// Marked connecting (1) before binding, so a second connect() in the meantime
					// takes the already-connecting branch instead of binding again.
					client.connectionState = 1;
					BroadcastManager broadcastManager = client.broadcastManager;
					PurchasesUpdatedReceiver receiver = broadcastManager.receiver;
					Context context = broadcastManager.context;
					IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					// The purchases-updated receiver is registered at most once per client,
					// guarded by its registered flag.
					if (!receiver.registered) {
						context.registerReceiver(receiver.manager.receiver, filter);
						receiver.registered = true;
					}
					BillingHelper.logInfo("BillingClient", "Starting in-app billing setup.");
					client.serviceConnection = new BillingServiceConnection(client, stateListener);
					Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					intent.setPackage("com.android.vending");
					// Resolves the Play Store billing bind intent and uses only the first match,
					// and only if it belongs to com.android.vending.
					List<ResolveInfo> services = client.context.getPackageManager().queryIntentServices(intent, 0);
					if (services != null && !services.isEmpty()) {
						ServiceInfo serviceInfo = services.get(0).serviceInfo;
						if (serviceInfo != null) {
							String packageName = serviceInfo.packageName;
							String className = serviceInfo.name;
							if ("com.android.vending".equals(packageName) && className != null) {
								ComponentName componentName = new ComponentName(packageName, className);
								Intent explicitIntent = new Intent(intent);
								explicitIntent.setComponent(componentName);
								explicitIntent.putExtra("playBillingLibraryVersion", client.billingLibraryVersion);
								// Flag value 1 is Context.BIND_AUTO_CREATE; on success the method
								// returns here, and the setup result arrives later through
								// BillingServiceConnection.
								if (client.context.bindService(explicitIntent, client.serviceConnection, 1)) {
									BillingHelper.logInfo("BillingClient", "Service was bonded successfully.");
									return;
								}
								BillingHelper.logWarning("BillingClient", "Connection to Billing service is blocked.");
							} else {
								BillingHelper.logWarning("BillingClient", "The device doesn't have valid Play Store.");
							}
						}
					}
					// Every failed path above lands here: the state goes back to 0 so a later
					// connect() can retry, and the listener gets BILLING_UNAVAILABLE.
					client.connectionState = 0;
					BillingHelper.logInfo("BillingClient", "Billing service unavailable on device.");
					stateListener.onBillingSetupFinished(Results.BILLING_UNAVAILABLE);
				}
			} else {
				queryProducts();
			}
		} else {
			notifyListeners();
			if (activityCallback != null) {
				((SubscriptionActivity)activityCallback).updateSkuDetails();
			}
		}
	}

	// Start async loading
	public final void queryProducts() {
		// Prepare asynchronous requests
		if (skuDetailsList == null) {
			// Each null list adds one pending request; with both null, pendingRequests rises by 2
			// and the second callback to finish ends the connection.
			++pendingRequests;
		} else {
			matchPurchases();

			Log.d("Billing", "onSkuListUpdate call, "+activityCallback);
			if (activityCallback != null) {
				((SubscriptionActivity) activityCallback).updateSkuDetails();
			}
		}
		if (purchases == null) {
			++pendingRequests;
		} else {
			matchPurchases();
			notifyListeners();
		}

		// Loading done, release the client
		if (pendingRequests == 0) {
			billingClient.endConnection();
			return;
		}

		// Start issuing the requests
		if (skuDetailsList == null) {
			// Copies the static id list so the request is built from a snapshot.
			List<String> skuList = new ArrayList<>(skuIds);
			SkuListener skuDetailsListener = new SkuListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
					if (result.responseCode == 0) {
						Log.d("Billing", "querySkuDetailsAsync: got "+(list == null ? 0 : list.size()));
						skuDetailsList = list;

						matchPurchases();

						Log.d("Billing", "onSkuListUpdate call, "+activityCallback);
						if (activityCallback != null) {
							((SubscriptionActivity) activityCallback).updateSkuDetails();
						}
					} else {
						Log.d("Billing", "querySkuDetailsAsync: "+result.debugMessage);
					}

					// Decremented on success and failure alike, so a failed query still counts
					// toward releasing the connection.
					if (--pendingRequests == 0) {
						billingClient.endConnection();
					}
				}
			};

			// Query the subscription SKU details
			BillingClient client = billingClient;
			if (!client.isReady()) {
				skuDetailsListener.onSkuDetailsResponse(Results.SERVICE_DISCONNECTED, null);
			} else if (TextUtils.isEmpty("subs")) {
				BillingHelper.logWarning("BillingClient", "Please fix the input params. SKU type can't be empty.");
				skuDetailsListener.onSkuDetailsResponse(Results.BAD_INPUT, null);
			} else {
				ArrayList<SkuItem> skuParams = new ArrayList<>();
				for (String skuId : skuList) {
					if (TextUtils.isEmpty(skuId)) {
						// One empty SKU id aborts the whole query with an exception before
						// anything is sent.
						throw new IllegalArgumentException("SKU must be set.");
					}
					skuParams.add(new SkuItem(skuId));
				}
				// A null return means the task was not scheduled; the listener then gets
				// getUnscheduledResult() directly, so its callback still runs and pendingRequests
				// still drops.
				if (client.executeAsync(new QuerySkuDetailsTask(client, "subs", skuParams, skuDetailsListener), 30000L,
						new StartNotifier(skuDetailsListener), client.getCallbackHandler()) == null) {
					skuDetailsListener.onSkuDetailsResponse(client.getUnscheduledResult(), null);
				}
			}
		}

		if (purchases == null) {
			purchases = new ArrayList<>();

			QueryListener purchaseResultListener = new QueryListener() {
				@Override
				public void onQueryResult(BillingResult billingResult, List<Purchase> list) {
					if (billingResult.responseCode == 0) {
						Log.d("Billing", "queryPurchasesAsync: ok ");

						for (Purchase p : list) {
							Log.d("Billing", "queryPurchasesAsync: got "+p.getOrderId());

							// Check if that purchase is intended for this application
							if (p.getPackageName().equals(getPackageName())) {
								String consumedSkuId = null;
								// A purchase is kept if any of its SKUs is in skuIds;
								// consumedSkuId ends up holding the last matching one.
								for (String skuId : p.getSkus()) {
									// Check if this sku is in the authorized list
									if (skuIds.contains(skuId)) {
										consumedSkuId = skuId;
									}
								}

								// Skip this purchase, try the next one
								if (consumedSkuId == null)
									continue;

								// Inserted at the front, so kept purchases end up in the reverse
								// of the order the query returned them.
								purchases.add(0, p);

								// Purchase state 4 in the JSON means pending
								int state = 2;
								// Every state other than PENDING counts as purchased (1); pending
								// ones (2) are kept but never acknowledged.
								if (p.getPurchaseState() != Purchase.PurchaseState.PENDING) {
									state = 1;
								}

								// Acknowledge purchased subscriptions that are not acknowledged yet
								if (state == 1 && !p.isAcknowledged()) {
									String token = p.getPurchaseToken();
									if (token == null) {
										throw new IllegalArgumentException("Purchase token must be set");
									}

									app.billing.task.Purchase params = new app.billing.task.Purchase();
									params.purchaseToken = token;

									// The acknowledgement result goes to this application as a
									// BillingListener, not to the query listener.
									BillingListener acknowledgeListener = FresherApplication.this;
									BillingClient client = billingClient;
									if (!client.isReady()) {
										// Not connected, nothing to acknowledge with
									} else if (TextUtils.isEmpty(params.purchaseToken)) {
										BillingHelper.logWarning("BillingClient", "Please provide a valid purchase token.");
									} else if (client.acknowledgeSupported) {
										if (client.executeAsync(new AcknowledgePurchaseTask(client, params, acknowledgeListener), 30000L,
												new CallbackNotifier(acknowledgeListener), client.getCallbackHandler()) == null) {
											client.getUnscheduledResult();
										}
									}
								}
							}

						}

						// Runs once after the whole list is processed, on success only; listeners
						// are not notified on failure.
						matchPurchases();
						notifyListeners();
					} else {
						Log.d("Billing", "queryPurchasesAsync: "+billingResult.debugMessage);
					}

					if (--pendingRequests == 0) {
						billingClient.endConnection();
					}
				}
			};

			// Query the owned subscriptions
			BillingClient client = billingClient;
			if (!client.isReady()) {
				// Failure paths pass an empty list, which the listener never iterates because the
				// response code is non-zero.
				purchaseResultListener.onQueryResult(Results.SERVICE_DISCONNECTED, FixedArrayList.EMPTY);
			} else if (TextUtils.isEmpty("subs")) {
				BillingHelper.logWarning("BillingClient", "Please provide a valid SKU type.");
				purchaseResultListener.onQueryResult(Results.BAD_INPUT, FixedArrayList.EMPTY);
			} else if (client.executeAsync(new QueryPurchasesTask(client, "subs", purchaseResultListener), 30000L,
					new ResultNotifier(purchaseResultListener), client.getCallbackHandler()) == null) {
				purchaseResultListener.onQueryResult(client.getUnscheduledResult(), FixedArrayList.EMPTY);
			}
		}
	}

	/**
	 * Calls each registered listener in order on the calling thread; a listener that adds to or
	 * removes from the list during onUpdate causes ConcurrentModificationException from the
	 * ArrayList iterator.
	 */
	public void notifyListeners() {
		for (UpdateListener u : listeners) {
			u.onUpdate();
		}
	}

	/**
	 * Acts only when both lists are loaded, and is called after each load so the second one to
	 * finish sees both.
	 */
	public void matchPurchases() {
		// Only if loaded
		if (skuDetailsList != null && purchases != null) {
			// Match the sku details with the subscriptions
			for (Purchase purchase : purchases) {
				for (String skuId : purchase.getSkus()) {
					for (SkuDetails sku : skuDetailsList) {
						if (sku.getSku().equals(skuId)) {
							break;
						}
					}
				}
			}
		}
	}
}
