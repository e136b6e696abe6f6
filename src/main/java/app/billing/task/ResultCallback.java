package app.billing.task;

/** Receives the outcome of a purchases query. */
public interface ResultCallback {
}
