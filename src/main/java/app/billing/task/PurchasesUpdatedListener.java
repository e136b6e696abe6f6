package app.billing.task;

/** Told of purchases made outside a query. */
public interface PurchasesUpdatedListener {
}
