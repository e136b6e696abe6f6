package app.billing.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.internal.billing.BillingHelper;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Client of the Play billing service: holds the connection and runs the billing tasks on a worker
 * thread, each cancelled when it outlasts its timeout.
 */
public final class BillingClient {
  /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
  public int connectionState = 0;
  public final String billingLibraryVersion;
  public final Context context;
  public final BroadcastManager broadcastManager;
  public BillingServiceConnection serviceConnection;
  public IInAppBillingService service;
  public boolean acknowledgeSupported;
  public boolean subscriptionsSupported;
  public final boolean extraSupported;
  public boolean extraFlag;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ExecutorService executor;

  public BillingClient(String versionOverride, boolean enablePendingPurchases, Context context,
      PurchasesUpdatedListener listener) {
    // A null override falls back to "4.0.0". The field is final, so the version stays fixed for
    // the client's life.
    this.billingLibraryVersion = versionOverride != null ? versionOverride : "4.0.0";
    this.extraSupported = enablePendingPurchases;
    // Only the application context is kept, so the client holds on to no activity.
    this.context = context.getApplicationContext();
    this.broadcastManager = new BroadcastManager(this.context, listener);
  }

  public boolean isReady() {
    // State 2 alone is not enough, because the disconnect paths null the service while other
    // fields may stay set.
    return connectionState == 2 && service != null && serviceConnection != null;
  }

  /** The handler of the calling thread's looper, or of the main looper. */
  public Handler getCallbackHandler() {
    // Threads without a looper, such as the worker thread, get the main-thread handler.
    return Looper.myLooper() == null ? handler : new Handler(Looper.myLooper());
  }

  /** The result for a request that could not be scheduled. */
  public BillingResult getUnscheduledResult() {
    // Disconnected or closed maps to SERVICE_DISCONNECTED. When connecting or connected, only
    // scheduling failed, so the result is ERROR.
    return (connectionState == 0 || connectionState == 3) ? Results.SERVICE_DISCONNECTED : Results.ERROR;
  }

  /**
   * Runs the task on the worker thread; a TimeoutCanceller posted on the handler cancels it if it
   * has not finished by then. Null when the task could not be scheduled.
   */
  public Future executeAsync(Callable task, long timeout, Runnable onTimeout, Handler handler) {
    // Created lazily. endConnection nulls it, so the first call after closing makes a new
    // executor.
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }
    try {
      Future future = executor.submit(task);
      // The canceller fires at 95% of the timeout; for example, 30000 ms gives 28500 ms. It is
      // posted on the given handler.
      handler.postDelayed(new TimeoutCanceller(future, onTimeout), (long) (timeout * 0.95d));
      return future;
    } catch (Exception e) {
      BillingHelper.logWarning("BillingClient", "Async task throws exception " + e);
      return null;
    }
  }

  /** Closes the client: the tasks already queued run first, then the service is let go. */
  public void endConnection() {
    // Set first, so a request that cannot be scheduled before the disconnect runs gets
    // SERVICE_DISCONNECTED.
    connectionState = 3;
    Runnable disconnect = () -> {
      try {
        if (broadcastManager.receiver.registered) {
          context.unregisterReceiver(broadcastManager.receiver);
          broadcastManager.receiver.registered = false;
        }
        if (serviceConnection != null && service != null) {
          BillingHelper.logInfo("BillingClient", "Unbinding from service.");
          context.unbindService(serviceConnection);
        }
      } catch (Exception e) {
        BillingHelper.logWarning("BillingClient", "There was an exception while ending connection: " + e);
      } finally {
        // Cleared even when unregistering or unbinding throws, so isReady is false afterwards.
        serviceConnection = null;
        service = null;
      }
    };
    if (executor != null) {
      // This runs behind tasks already queued. shutdown still runs those tasks but accepts no new
      // ones.
      executor.execute(disconnect);
      executor.shutdown();
      executor = null;
    } else {
      disconnect.run();
    }
  }
}
