/*
 * Runnable that reports an OK result, with the shared empty list, to a callback that must be the
 * application's QueryListener.
 */
package app.billing.task;

import app.internal.billing.FixedArrayList;

import com.calnedex.fresher.FresherApplication;

public final class ResultNotifier implements Runnable {
  public final ResultCallback callback;

  public ResultNotifier(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    ((FresherApplication.QueryListener) this.callback).onQueryResult(Results.OK, FixedArrayList.EMPTY);
  }
}
