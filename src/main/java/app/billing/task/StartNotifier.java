/*
 * Runnable that reports an OK result with a null details list to a listener that must be the
 * application's SkuListener.
 */
package app.billing.task;

import com.calnedex.fresher.FresherApplication;


public final class StartNotifier implements Runnable {
  public final SkuCallback listener;

  public StartNotifier(SkuCallback listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    ((FresherApplication.SkuListener) this.listener).onSkuDetailsResponse(Results.OK, null);
  }
}
