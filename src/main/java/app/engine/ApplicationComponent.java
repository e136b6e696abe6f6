/*
 * Implements BillingComponent; the constructor accepts the application and ignores it.
 */
package app.engine;

import app.billing.task.BillingComponent;

import com.calnedex.fresher.FresherApplication;

public class ApplicationComponent implements BillingComponent {
	public ApplicationComponent(FresherApplication application) { }
}
