package app.billing.task;

/** The token of a purchase to acknowledge. */
public final class Purchase {
  /**
   * Not final. It starts null until something assigns it.
   */
  public String purchaseToken;
}
