/*
 * Runs one queued Hati job in the background through WorkManager and records how it ended in
 * HatiStore. schedule enqueues a unique one-time request for the current job, carrying its id and
 * owner. doWork checks that request against the signed-in account and the stored job, then hands
 * the job to HatiConversation.process. Exceptions go to failed, which turns them into a failure
 * code, a message and a queued, review or error status. The thread field is shared between doWork
 * and onStopped so that a stop can cancel the call in flight.
 */
package ir.teldelor.next;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class HatiWorker extends Worker {
    /**
     * Holds the worker thread only while doWork is inside its try block, and is cleared in the
     * finally block, so onStopped has nothing to cancel before or after a run.
     */
    private Thread thread;
    public HatiWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    /**
     * Does nothing unless the stored job is busy and not recording. With KEEP, a second call for
     * the same id while a request is pending leaves that request in place. The exponential backoff
     * waits 30 s before the first retry and doubles each time: 30, 60, 120 s.
     */
    static void schedule(Context context) {
        JSONObject job = HatiStore.get(context);
        if (!HatiStore.busy(job) || job.optString("status").equals("recording")) return;
        WorkManager.getInstance(context).enqueueUniqueWork("hati-" + job.optString("id"), ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(HatiWorker.class).setInputData(new Data.Builder()
                        .putString("id", job.optString("id"))
                        .putString("owner", job.optString("owner")).build()).addTag("phone-owner-" + job.optString("owner"))
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).build());
    }
    /**
     * Ignores errors for a job that is no longer current or whose cancellation was requested.
     * Errors that are not NativeApi.Failure get status 0 and no response, so only the
     * exception-type checks below can match them.
     */
    static void failed(Context context, String id, Exception error) {
        if (!HatiStore.matches(context, id)) return;
        if (HatiStore.get(context).optBoolean("cancel_requested")) return;
        int status = error instanceof NativeApi.Failure ? ((NativeApi.Failure)error).status : 0;
        JSONObject response = error instanceof NativeApi.Failure ? ((NativeApi.Failure)error).response : null;
        String code = response == null ? "" : response.optString("code");
        // A recording with no speech goes to review instead of being retried, because sending the
        // same audio again would fail the same way.
        if (code.equals("ASR_NO_SPEECH")) {
            try {
                HatiStore.patch(context, id, "status", "review", "failure_code", code,
                        "error", L.t("توی این ضبط گفتاری شنیده نشد. دوباره ضبط کن."));
                NativeWidgets.refreshChat(context);
            } catch (Exception store) {
            }
            return;
        }
        String runError = response == null ? "" : response.optString("run_error");
        // A deleted conversation clears conversation_id, so the next attempt cannot reuse it. A
        // superseded chat keeps the prior id.
        if (code.equals("CONVERSATION_NOT_FOUND") || code.equals("CHAT_SUPERSEDED") || runError.equals("CHAT_SUPERSEDED")) {
            boolean missingConversation = code.equals("CONVERSATION_NOT_FOUND");
            JSONObject prior = HatiStore.get(context); String state = missingConversation ? code : "CHAT_SUPERSEDED";
            try {
                HatiStore.patch(context, id, "status", "review", "failure_code", state,
                        "conversation_id", missingConversation ? "" : prior.optString("conversation_id"),
                        "error", L.t(missingConversation ?
                                "گفتگوی قبلی حذف شده؛ برای ادامه چت هاتی را باز کن." :
                                "پاسخ با تغییر گفتگو متوقف شد؛ گفتگو را باز کن."));
                NativeWidgets.refreshChat(context);
            } catch (Exception store) {
            }
            return;
        }
        // Checks run in this order, so response codes win over HTTP status: a 429 carrying
        // LANGUAGE_UNCERTAIN maps to LANGUAGE_UNCERTAIN. Status 0 skips every HTTP test and falls
        // through to the exception type, ending at TRANSPORT.
        String failure = code.equals("CHAT_RESPONSE_FAILED") ? "CHAT_RESPONSE_FAILED" :
                code.equals("LANGUAGE_UNCERTAIN") ? "LANGUAGE_UNCERTAIN" :
                        status == 401 || status == 403 ? "AUTH_REQUIRED" :
                                status == 429 ? "RATE_LIMITED" :
                                        status >= 500 ? "SERVER_ERROR" :
                                                error instanceof SocketTimeoutException ? "TIMEOUT" :
                                                        error instanceof UnknownHostException ? "DNS" :
                                                                error instanceof SSLException ? "TLS" :
                                                                        error instanceof SecurityException ? "OWNER_CHANGED" :
                                                                                "TRANSPORT";
        String message = L.t(failure.equals("CHAT_RESPONSE_FAILED") ?
                (runError.equals("AI_PROVIDER_QUOTA_EXHAUSTED") ?
                        "سقف مصرف سرویس هوش مصنوعی پر شده؛ متن ویس محفوظ است و بعداً می‌توانی دوباره بفرستی." :
                        runError.equals("AI_RATE_LIMITED") ?
                                "سرویس هوش مصنوعی الان شلوغ است؛ چند دقیقه بعد «پیگیری درخواست» را بزن." :
                                "پاسخ هاتی کامل نشد؛ برای تلاش دوباره یا توقف، چت را باز کن.") :
                failure.equals("LANGUAGE_UNCERTAIN") ?
                        "زبان ویس مشخص نشد؛ فارسی یا انگلیسی را انتخاب کن." :
                        failure.equals("AUTH_REQUIRED") ?
                                "برای ارسال دوباره وارد حساب شو؛ ویس محفوظ است." :
                                failure.equals("RATE_LIMITED") ?
                                        "ظرفیت سرویس فعلاً پر است؛ ویس محفوظ است." :
                                        failure.equals("SERVER_ERROR") ?
                                                "سرویس پردازش پاسخ نداد؛ ویس محفوظ است و دوباره بررسی می‌شود." :
                                                "ارتباط کامل نشد؛ ویس محفوظ است و دوباره تلاش می‌شود.");
        // Client errors end the job except 408 and 429, which stay queued for retry. For example,
        // 404 or 401 gives error, while 429 and 503 give queued.
        boolean terminal = failure.equals("LANGUAGE_UNCERTAIN") || error instanceof SecurityException ||
                status >= 400 && status < 500 && status != 408 && status != 429;
        try {
            // Store failures are swallowed so that the widget refresh below still happens.
            HatiStore.patch(context, id, "failure_code", failure, "http_status", status,
                    "failure_stage", HatiStore.get(context).optString("stage"),
                    "status", terminal ? "error" : "queued",
                    "error", message);
        } catch (Exception ignored) {
        }
        NativeWidgets.refreshChat(context);
    }
    /**
     * Copies the field into a local before the null check because doWork's finally block may clear
     * it at the same time.
     */
    @Override public void onStopped() {
        NativeApi.cancel(thread);
        Thread current = thread;
        if (current != null) current.interrupt();
    }

    @Override public Result doWork() {
        Context context = getApplicationContext(); String id = getInputData().getString("id");
        // Skip work queued for another account or for a job that was replaced.
        String owner = getInputData().getString("owner");
        if (owner == null || !owner.equals(SessionStore.id(context)) ||
                !HatiStore.matches(context, id)) return Result.success();
        JSONObject current = HatiStore.get(context);
        if (!HatiStore.busy(current)) return Result.success();
        // 12 hours is 43,200,000 ms. The message is chosen from cancel_requested as it was before
        // this patch resets it to false.
        if (System.currentTimeMillis() - HatiStore.get(context).optLong("created_at") > 12L * 60L * 60L * 1000L) {
            try {
                HatiStore.patch(context, id, "cancel_requested", false, "status", "review",
                        "error", L.t(HatiStore.get(context).optBoolean("cancel_requested") ?
                                "این درخواست قبلاً متوقف شد." :
                                "این درخواست قدیمی بسته شد؛ اگه هنوز لازمه، دوباره بگو."));
            } catch (Exception ignored) {
            }
            NativeWidgets.refreshChat(context); return Result.success();
        }
        // An active service or recording defers the job, and the retry waits out the backoff set
        // in schedule.
        if (HatiService.running || !RecordingService.activeId.isEmpty()) return Result.retry();
        thread = Thread.currentThread();
        try {
            HatiConversation.process(context, id);
            if (HatiStore.get(context).optString("status").equals("queued")) {
                // getRunAttemptCount starts at 0, so the job is given up on the seventh run that
                // still leaves it queued.
                if (getRunAttemptCount() >= 6) {
                    HatiStore.error(context, id, L.t("درخواست هنوز کامل نشده؛ برای پیگیری دوباره بزن."));
                    return Result.failure();
                }
                return Result.retry();
            }
            return Result.success();
        } catch (Exception error) {
            failed(context, id, error);
            // A cause that failed() has already settled the job with is kept.
            if (getRunAttemptCount() >= 6 && HatiStore.busy(HatiStore.get(context))) {
                HatiStore.error(context, id, L.t("ارتباط هنوز برقرار نشد؛ ویس محفوظ است. برای پیگیری دوباره بزن."));
                return Result.failure();
            }
            // failed stores error only for terminal causes, so those end the work and everything
            // else retries.
            return HatiStore.get(context).optString("status").equals("error") ? Result.failure() : Result.retry();
        } finally {
            // Cancels any request still open and clears the thread, so a later onStopped does not
            // interrupt a thread that is running other work.
            NativeApi.cancel(thread); thread = null;
        }
    }
}
