/*
 * Stores the billing service stub when the connection comes up, then probes subscription support
 * on the client's worker thread and reports one setup result to the listener. The probe tries API
 * 10, then 9, then 3. Which probe succeeds first decides the client flags, and any success marks
 * the client connected; if all three fail, the client is left disconnected with no service.
 * Results from the worker are posted to the client's main-looper handler, while a task that cannot
 * be scheduled is reported at once on the calling thread.
 */
package app.billing.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.internal.billing.BillingHelper;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

/**
 * Connection to the Play billing service: once bound, asks which API levels it supports for
 * subscriptions and reports the outcome to the setup listener on the main thread.
 */
public final class BillingServiceConnection implements ServiceConnection {
  public final BillingClient client;
  public final BillingSetupListener listener;

  public BillingServiceConnection(BillingClient client, BillingSetupListener listener) {
    this.client = client;
    this.listener = listener;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    BillingHelper.logInfo("BillingClient", "Billing service connected.");
    client.service = IInAppBillingService.Stub.asInterface(binder);
    Handler handler = client.handler;
    Callable setup = new Callable() {
      @Override
      public Object call() {
        BillingResult result;
        try {
          String packageName = client.context.getPackageName();
          // Example: if 10 fails and 9 succeeds, acknowledgeSupported is true,
          // subscriptionsSupported and extraFlag are false, and the state becomes 2.
          int code = client.service.isBillingSupported(10, packageName, "subs");
          client.subscriptionsSupported = code == 0;
          client.extraFlag = code == 0;
          if (code != 0) {
            code = client.service.isBillingSupported(9, packageName, "subs");
          }
          client.acknowledgeSupported = code == 0;
          if (code != 0) {
            code = client.service.isBillingSupported(3, packageName, "subs");
          }
          // code is 0 here if any of the three probes succeeded.
          if (code == 0) {
            client.connectionState = 2;
            result = Results.OK;
          } else {
            client.connectionState = 0;
            client.service = null;
            result = Results.BILLING_UNAVAILABLE;
          }
        } catch (Exception e) {
          BillingHelper.logWarning("BillingClient", "Exception while checking if billing is supported; try to reconnect " + e);
          client.connectionState = 0;
          client.service = null;
          result = Results.SERVICE_DISCONNECTED;
        }
        final BillingResult setupResult = result;
        // The listener hears the result on the main looper, not on the worker thread.
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onBillingSetupFinished(setupResult);
          }
        });
        return null;
      }
    };
    // The timeout action is posted at 95% of 30000 ms, that is 28500 ms. It also resets the client
    // to disconnected and drops the service.
    if (client.executeAsync(setup, 30000L, new Runnable() {
      @Override
      public void run() {
        client.connectionState = 0;
        client.service = null;
        listener.onBillingSetupFinished(Results.SERVICE_DISCONNECTED);
      }
    }, handler) == null) {
      // Null means the task could not be submitted. The result is then SERVICE_DISCONNECTED if the
      // client is disconnected or closed, and ERROR otherwise.
      listener.onBillingSetupFinished(client.getUnscheduledResult());
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    BillingHelper.logWarning("BillingClient", "Billing service disconnected.");
    // The setup listener is not told of a later disconnect; isReady turns false because both
    // fields are reset.
    client.service = null;
    client.connectionState = 0;
  }
}
