package app.billing.task;

/** Receives the outcome of an acknowledge call. */
public interface BillingListener {
}
