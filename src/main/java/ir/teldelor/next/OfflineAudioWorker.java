/*
 * WorkManager job that sends one offline-saved recording for its owner. doWork() checks the input
 * owner against the signed-in session and the record against eligible(). It asks for a retry while
 * that id is active in the transfer or recording service; otherwise it runs
 * RecordingTransfer.perform, then reschedules sync and refreshes widgets. onStopped() uses the
 * thread kept in running to cancel the request in flight.
 */
package ir.teldelor.next;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class OfflineAudioWorker extends Worker {
    /**
     * This is volatile because onStopped() reads it from a different thread than doWork().
     */
    private volatile Thread running;
    public OfflineAudioWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    /**
     * All of these must hold: a non-empty matching owner, purpose note, auto_transfer on,
     * discarded not "true", a valid id, and status saved, uploading or transcribing. For example,
     * a status of "done" gives false.
     */
    static boolean eligible(JSONObject item, String owner) {
        String status = item.optString("status");
        return !owner.isEmpty() && owner.equals(item.optString("owner"))
                && "note".equals(item.optString("purpose")) && item.optBoolean("auto_transfer")
                && !"true".equals(item.optString("discarded")) && RecordingPolicy.validId(item.optString("id"))
                && (status.equals("saved") || status.equals("uploading") || status.equals("transcribing"));
    }

    @Override public void onStopped() { Thread thread = running; NativeApi.cancel(thread); if (thread != null) thread.interrupt(); }

    @Override public Result doWork() {
        Context context = getApplicationContext();
        String id = getInputData().getString("id"), owner = getInputData().getString("owner");
        // Missing input, or a different signed-in user, ends the job as a success so WorkManager
        // does not retry it.
        if (owner == null || id == null || !owner.equals(SessionStore.id(context))) return Result.success();
        try {
            JSONObject item = RecordStore.get(context, id);
            if (!eligible(item, owner)) return Result.success();
            // Returns a retry rather than overlapping with a foreground transfer or recording of
            // the same id.
            if (id.equals(TransferService.activeId) || id.equals(RecordingService.activeId)) return Result.retry();
            running = Thread.currentThread();
            RecordingTransfer.perform(context, id);
            OfflineSync.schedule(context);
            NativeWidgets.refreshAll(context);
            return Result.success();
        } catch (Exception e) {
            // Busy returns a retry and leaves the record untouched.
            if (e instanceof RecordingTransfer.Busy) return Result.retry();
            // Other errors set the record back to saved with an error text; if that update itself
            // fails, it is ignored.
            try { RecordStore.update(context, id, "status", "saved", "error", L.t("\u0627\u0631\u0633\u0627\u0644 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0641\u0627\u06cc\u0644 \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a \u0648 \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0645\u06cc\u200c\u06a9\u0646\u062f.")); } catch (Exception ignoredUpdate) {}
            // A 401 or 403 response marks sign-in as needed and fails the job for good.
            if (e instanceof NativeApi.Failure
                    && ((NativeApi.Failure) e).status == 401 || (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 403)) {
                SessionStore.authNeeded(context);
                return Result.failure();
            }
            // getRunAttemptCount starts at 0, so the runs with counts 0 to 5 retry and the seventh
            // run, with count 6, gives up.
            return getRunAttemptCount() >= 6 ? Result.failure() : Result.retry();
        } finally { NativeApi.cancel(running); running = null; }
    }
}
