/*
 * Runs `PhoneCalendar.mirror` as WorkManager background work and stores either an empty error or a
 * failure message in the widget preferences. A failed run retries while the attempt count is below
 * 3, giving up to four runs before reporting failure.
 */
package ir.teldelor.next;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PhoneCalendarWorker extends Worker {
    public PhoneCalendarWorker(Context context,WorkerParameters parameters){super(context,parameters);}
    /**
     * The unique name with `APPEND_OR_REPLACE` queues a new run after one already pending. If
     * `WorkManager` throws `IllegalStateException`, scheduling is skipped silently.
     */
    static void schedule(Context context){try{WorkManager.getInstance(context).enqueueUniqueWork("phone-calendar",ExistingWorkPolicy.APPEND_OR_REPLACE,new OneTimeWorkRequest.Builder(PhoneCalendarWorker.class).build());}catch(IllegalStateException ignored){}}
    /**
     * Success clears any earlier message, so the error value reflects only the latest run.
     */
    @Override public ListenableWorker.Result doWork(){Context context=getApplicationContext();try{PhoneCalendar.mirror(context);WidgetState.preferences(context).edit().putString("phone_calendar_error","").apply();return ListenableWorker.Result.success();}catch(Exception error){WidgetState.preferences(context).edit().putString("phone_calendar_error",L.t("\u0627\u062a\u0635\u0627\u0644 \u062a\u0642\u0648\u06cc\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627 \u0648 \u062f\u0627\u062f\u0647\u200c\u0647\u0627\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638\u200c\u0627\u0646\u062f.")).apply();return getRunAttemptCount()<3?ListenableWorker.Result.retry():ListenableWorker.Result.failure();}}
}
