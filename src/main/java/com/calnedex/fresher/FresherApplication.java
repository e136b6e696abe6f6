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

import app.billing.task.CallbackNotifier;

import app.billing.task.c_2;
import app.billing.task.d;
import app.billing.task.e;
import app.billing.task.f;
import app.billing.task.g;
import app.billing.task.h;
import app.billing.task.i;
import app.billing.task.j;
import app.billing.task.n;
import app.billing.task.o;
import app.billing.task.p;
import app.billing.task.q;
import app.billing.task.r;
import app.billing.task.s;
import app.billing.task.t;
import app.billing.task.u;
import app.billing.task.v;
import app.billing.task.w;
import b.b.a.b.e.d.a_2;
import b.b.a.b.e.d.l;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the Play billing client, the loaded subscription details and owned purchases, and tells
 * registered listeners when either changes.
 */
public class FresherApplication extends Application {
	public interface ActivityCallback {
	}
	public interface UpdateListener {
		void onUpdate();
	}

	public static List<String> skuIds = new ArrayList<>();
	public c_2 billingClient;
	public h purchasesListener = new h() {
	};
	public List<SkuDetails> skuDetailsList = null;
	public List<Purchase> purchases = null;

	public int pendingRequests = 0;

	public List<UpdateListener> listeners = new ArrayList<>();

	public ActivityCallback activityCallback = null;

	static {
		System.loadLibrary("native-lib");
		skuIds.add("basic_monthly");
	}

	/**
	 * Loads SKU details and purchases once; when both are already loaded it only re-notifies
	 * listeners and the activity.
	 */
	public void connect() {
		if (skuDetailsList == null || purchases == null) {
			if (billingClient == null) {
				if (purchasesListener == null) {
					throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
				}

				// The client is created once and reused; a null purchases listener is rejected
				// before construction.
				billingClient = new d(null, true, this, purchasesListener);
			}

			// Check if client is already connected
			if (((d) billingClient).a == 0) {
				e stateListener = new e() {
					@Override
					public void a(f result) {
						if (result.a == 0) {
							queryProducts();
						}
					}
				};

				// Start the connection to the billing service
				d client = (d) billingClient;
				if (client.b()) {
					a_2.e("BillingClient", "Service connection is valid. No need to re-initialize.");
					stateListener.a(o.i);
				} else if (client.a == 1) {
					a_2.f("BillingClient", "Client is already in the process of connecting to billing service.");
					stateListener.a(o.d);
				} else if (client.a == 3) {
					a_2.f("BillingClient",
							"Client was already closed and can't be reused. Please create another instance.");
					stateListener.a(o.j);
				} else {
					// Marked as connecting before binding so a second connect call takes the
					// "already connecting" branch instead of binding twice.
					client.a = 1;
					r broadcastManager = client.d;
					q receiver = broadcastManager.b_4;
					Context context = broadcastManager.a;
					IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					// The receiver flag keeps the purchases-updated receiver from being registered
					// more than once.
					if (!receiver.b_4) {
						context.registerReceiver(receiver.c.b_4, filter);
						receiver.b_4 = true;
					}
					a_2.e("BillingClient", "Starting in-app billing setup.");
					client.g = new n(client, stateListener);
					Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					intent.setPackage("com.android.vending");
					List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
					if (services != null && !services.isEmpty()) {
						ServiceInfo serviceInfo = services.get(0).serviceInfo;
						if (serviceInfo != null) {
							String packageName = serviceInfo.packageName;
							String className = serviceInfo.name;
							if ("com.android.vending".equals(packageName) && className != null) {
								ComponentName componentName = new ComponentName(packageName, className);
								Intent explicitIntent = new Intent(intent);
								explicitIntent.setComponent(componentName);
								explicitIntent.putExtra("playBillingLibraryVersion", client.b_4);
								// On a successful bind the state listener is called later from the
								// service connection, so this returns without reporting a result.
								if (client.e.bindService(explicitIntent, client.g, 1)) {
									a_2.e("BillingClient", "Service was bonded successfully.");
									return;
								}
								a_2.f("BillingClient", "Connection to Billing service is blocked.");
							} else {
								a_2.f("BillingClient", "The device doesn't have valid Play Store.");
							}
						}
					}
					// Any failure to find or bind the Play Store service resets the state to
					// disconnected and reports the service as unavailable.
					client.a = 0;
					a_2.e("BillingClient", "Billing service unavailable on device.");
					stateListener.a(o.c);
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
			// Each missing list adds one pending request; when both are loaded the count stays 0
			// and the client is released right away.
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
			// Nothing to load, so the connection is ended here.
			billingClient.a();
			return;
		}

		// Start issuing the requests
		if (skuDetailsList == null) {
			List<String> skuList = new ArrayList<>(skuIds);
			i skuDetailsListener = new i() {
				@Override
				public void a(f result, List<SkuDetails> list) {
					if (result.a == 0) {
						Log.d("Billing", "querySkuDetailsAsync: got "+list.size());
						skuDetailsList = list;

						matchPurchases();

						Log.d("Billing", "onSkuListUpdate call, "+activityCallback);
						if (activityCallback != null) {
							((SubscriptionActivity) activityCallback).updateSkuDetails();
						}
					} else {
						Log.d("Billing", "querySkuDetailsAsync: "+result.b);
					}

					// Decremented on success and on failure alike, so the client is released after
					// the last outstanding query, e.g. 2 pending becomes 1, then 0.
					if (--pendingRequests == 0) {
						billingClient.a();
					}
				}
			};

			// Query the subscription SKU details
			d client = (d) billingClient;
			if (!client.b()) {
				skuDetailsListener.a(o.j, null);
			} else if (TextUtils.isEmpty("subs")) {
				a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
				skuDetailsListener.a(o.f, null);
			} else {
				ArrayList<p> skuParams = new ArrayList<>();
				for (String skuId : skuList) {
					if (TextUtils.isEmpty(skuId)) {
						throw new IllegalArgumentException("SKU must be set.");
					}
					skuParams.add(new p(skuId));
				}
				// A null result means the request could not be scheduled, so the listener gets the
				// client's error result instead of waiting.
				if (client.e(new u(client, "subs", skuParams, skuDetailsListener), 30000L,
						new w(skuDetailsListener), client.c()) == null) {
					skuDetailsListener.a(client.d(), null);
				}
			}
		}

		if (purchases == null) {
			// Set to an empty list before the query so later calls treat purchases as loaded and
			// do not query again.
			purchases = new ArrayList<>();

			g purchaseResultListener = new g() {
				@Override
				public void a(f billingResult, List<Purchase> list) {
					if (billingResult.a == 0) {
						Log.d("Billing", "queryPurchasesAsync: ok ");

						for (Purchase p : list) {
							Log.d("Billing", "queryPurchasesAsync: got "+p.c.optString("orderId"));

							// Check if that purchase is intended for this application
							if (p.c.optString("packageName").equals(getPackageName())) {
								String consumedSkuId = null;
								for (String skuId : p.a()) {
									// Check if this sku is in the authorized list
									if (skuIds.contains(skuId)) {
										consumedSkuId = skuId;
									}
								}

								// Skip this purchase, try the next one
								if (consumedSkuId == null)
									continue;

								// Kept only when at least one of its SKUs is in skuIds; newer
								// results are inserted at the front.
								purchases.add(0, p);

								// Purchase state 4 in the JSON means pending
								int state = 2;
								JSONObject jsonObject = p.c;
								// A missing purchaseState counts as purchased; only state 4 is
								// treated as pending.
								if (jsonObject.optInt("purchaseState", 1) != 4) {
									state = 1;
								}

								// Acknowledge purchased subscriptions that are not acknowledged yet
								if (state == 1 && !p.c.optBoolean("acknowledged", true)) {
									// Prefers "token" and falls back to "purchaseToken".
									String token = p.c.optString("token", p.c.optString("purchaseToken"));
									if (token == null) {
										throw new IllegalArgumentException("Purchase token must be set");
									}

									b.a.a.a.a_2 params = new b.a.a.a.a_2();
									params.a = token;

									CallbackNotifier acknowledgeListener = new CallbackNotifier(FresherApplication.this);
									d client = (d) billingClient;
									if (!client.b()) {
										// Not connected, nothing to acknowledge with
									} else if (TextUtils.isEmpty(params.a)) {
										a_2.f("BillingClient", "Please provide a valid purchase token.");
									} else if (client.i) {
										if (client.e(new t(client, params, acknowledgeListener), 30000L,
												new s(acknowledgeListener), client.c()) == null) {
											client.d();
										}
									}
								}
							}

						}

						matchPurchases();
						notifyListeners();
					} else {
						Log.d("Billing", "queryPurchasesAsync: "+billingResult.b);
					}

					// Same release rule as the SKU query: the client is ended after the last
					// pending request finishes.
					if (--pendingRequests == 0) {
						billingClient.a();
					}
				}
			};

			// Query the owned subscriptions
			d client = (d) billingClient;
			if (!client.b()) {
				// Failures report an empty list so the listener's loop has nothing to iterate.
				purchaseResultListener.a(o.j, (List) l.m_2);
			} else if (TextUtils.isEmpty("subs")) {
				a_2.f("BillingClient", "Please provide a valid SKU type.");
				purchaseResultListener.a(o.f, (List) l.m_2);
			} else if (client.e(new j(client, "subs", purchaseResultListener), 30000L,
					new v(purchaseResultListener), client.c()) == null) {
				purchaseResultListener.a(client.d(), (List) l.m_2);
			}
		}
	}

	public void notifyListeners() {
		for (UpdateListener u : listeners) {
			u.onUpdate();
		}
	}

	/**
	 * Does nothing until both lists are loaded.
	 */
	public void matchPurchases() {
		// Only if loaded
		if (skuDetailsList != null && purchases != null) {
			// Match the sku details with the subscriptions
			for (Purchase purchase : purchases) {
				for (String skuId : purchase.a()) {
					for (SkuDetails sku : skuDetailsList) {
						if (sku.b.optString("productId").equals(skuId)) {
							break;
						}
					}
				}
			}
		}
	}
}
