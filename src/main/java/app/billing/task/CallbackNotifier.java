package app.billing.task;

import java.util.Objects;

/**
 * Runnable wrapper around a billing listener; running it only requires the listener to be
 * non-null.
 */
public final class CallbackNotifier implements Runnable {
  public final BillingListener listener;

  public CallbackNotifier(BillingListener listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    // Only the listener's presence is checked; no result is delivered to it.
    Objects.requireNonNull(listener);
  }
}
