/*
 * Runs OfflineSync.sync for one owner as a WorkManager job and turns the outcome into a result:
 * success, retry for the first six runs, or failure when the server rejects the credentials.
 */
package ir.teldelor.next;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class OfflineWorker extends Worker {
  /**
   * Holds the thread running sync so onStopped can cancel its request and interrupt it; it is
   * cleared in finally.
   */
  private volatile Thread running;

  @Override
  public void onStopped() {
    Thread thread = running;
    NativeApi.cancel(thread);
    if (thread != null) thread.interrupt();
  }

  public OfflineWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    Context app = getApplicationContext();
    String owner = getInputData().getString("owner");
    // The periodic job has no owner input, so it syncs whoever is signed in.
    if (owner == null) owner = SessionStore.id(app);
    // Returns success when signed out or when the job belongs to a previous account, so
    // WorkManager does not retry it.
    if (owner.isEmpty() || !owner.equals(SessionStore.id(app))) return Result.success();
    try {
      running = Thread.currentThread();
      OfflineSync.sync(app, owner);
      return Result.success();
    } catch (Exception e) {
      WidgetState.preferences(app)
          .edit()
          .putString(
              "phone_error",
              L.t(
                  "\u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638\u200c\u0627\u0646\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f."))
          .apply();
      // A 401 or 403 flags that a login is needed and fails without retrying.
      if (e instanceof NativeApi.Failure
          && (((NativeApi.Failure) e).status == 401 || ((NativeApi.Failure) e).status == 403)) {
        SessionStore.authNeeded(app);
        return Result.failure();
      }
      // getRunAttemptCount starts at 0, so runs with counts 0 to 5 retry and a failure at count 6
      // ends the job.
      return getRunAttemptCount() < 6 ? Result.retry() : Result.failure();
    } finally {
      running = null;
    }
  }
}
