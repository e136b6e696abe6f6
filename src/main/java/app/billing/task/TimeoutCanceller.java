/*
 * Watchdog for an async billing task. If the future has neither finished nor been cancelled, it
 * cancels it with interruption, logs a warning and runs the optional timeout callback.
 */
package app.billing.task;

import app.internal.billing.BillingHelper;

import java.util.concurrent.Future;

public final class TimeoutCanceller implements Runnable {
  public final Future future;
  public final Runnable onTimeout;

  public TimeoutCanceller(Future future, Runnable onTimeout) {
    this.future = future;
    this.onTimeout = onTimeout;
  }

  @Override
  public final void run() {
    if (this.future.isDone() || this.future.isCancelled()) {
      return;
    }
    this.future.cancel(true);
    BillingHelper.logWarning("BillingClient", "Async task is taking too long, cancel it!");
    if (this.onTimeout != null) {
      this.onTimeout.run();
    }
  }
}
