/*
 * Constant BillingResult instances that the client hands out for outcomes decided without a
 * service reply; each constant is one shared object.
 */
package app.billing.task;

/** The results the client reports without asking the service. */
public final class Results {
  public static final BillingResult OK = new BillingResult(0, "");
  public static final BillingResult BILLING_UNAVAILABLE = new BillingResult(3, "Billing service unavailable on device.");
  public static final BillingResult ALREADY_CONNECTING = new BillingResult(5, "Client is already in the process of connecting to billing service.");
  /**
   * BAD_INPUT shares response code 5 with ALREADY_CONNECTING, so only the debug message tells them
   * apart.
   */
  public static final BillingResult BAD_INPUT = new BillingResult(5, "Invalid input.");
  public static final BillingResult ERROR = new BillingResult(6, "An internal error occurred.");
  public static final BillingResult SERVICE_DISCONNECTED = new BillingResult(-1, "Service connection is disconnected.");
}
