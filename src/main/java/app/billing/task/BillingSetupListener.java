package app.billing.task;

/** Told the outcome of connecting to the billing service. */
public interface BillingSetupListener {
  /**
   * Gets OK, BILLING_UNAVAILABLE, SERVICE_DISCONNECTED or the unscheduled result.
   */
  void onBillingSetupFinished(BillingResult result);
}
