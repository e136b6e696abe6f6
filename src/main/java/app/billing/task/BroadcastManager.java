/*
 * Pairs the application context and the purchases-updated listener with a single receiver, which
 * is created here and given this manager so it can reach both.
 */
package app.billing.task;

import android.content.Context;

/** Holds the PURCHASES_UPDATED receiver and the listener it serves. */
public final class BroadcastManager {
  public final Context context;
  public final PurchasesUpdatedListener listener;
  public final PurchasesUpdatedReceiver receiver;

  public BroadcastManager(Context context, PurchasesUpdatedListener listener) {
    this.context = context;
    this.listener = listener;
    this.receiver = new PurchasesUpdatedReceiver(this);
  }
}
