package app.billing.task;

/** One SKU asked for in a details query. */
public final class SkuItem {
  /**
   * No equals is defined, so two items with the same sku are not equal.
   */
  public final String sku;

  public SkuItem(String sku) {
    this.sku = sku;
  }
}
