package app.billing.task;

/** A component of the application that takes part in billing. */
public interface BillingComponent {
}
