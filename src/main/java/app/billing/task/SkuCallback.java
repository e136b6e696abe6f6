package app.billing.task;

/** Receives the outcome of a SKU details query. */
public interface SkuCallback {
}
