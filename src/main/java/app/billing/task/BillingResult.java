package app.billing.task;

/** A billing response code with its debug message. */
public final class BillingResult {
  /**
   * Zero means OK. Results lists the codes this client builds itself.
   */
  public final int responseCode;
  public final String debugMessage;

  public BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }
}
