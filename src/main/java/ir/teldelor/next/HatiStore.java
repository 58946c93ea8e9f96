/*
 * Keeps the one current HATI turn as a JSON object in the widget state under the "hati" key, owned
 * by the logged-in session id, and controls every change to it. begin builds a new turn with fresh
 * ids. patch applies key/value pairs only while the request id and owner still match. requestStop
 * marks a cancellation that then blocks later patches. Reads through get also move a stalled
 * recording to review. The other static helpers turn the state into widget decisions: busy or
 * stoppable, context review, and which status text and command button to show.
 */
package ir.teldelor.next;

import android.content.Context;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HatiStore {
    /**
     * Failure code and message that contextReview treats as a changed chat context; the message is
     * matched by exact text.
     */
    static final String CONTEXT_CHANGED = "CHAT_CONTEXT_CHANGED";
    static final String OLD_CONTEXT_MESSAGE = "گفتگو یا پیشنهاد تغییر کرده؛ برای انتخاب پیشنهاد درست، چت هاتی را باز کن.";
    static synchronized JSONObject get(Context context) {
        String id = SessionStore.id(context);
        JSONObject state = WidgetState.owned(context, id).optJSONObject("hati");
        // With no stored turn an empty object comes back, so callers read blank strings, zeros and
        // false from the opt getters.
        if (state == null) return new JSONObject();
        // A recording turn with no active capture and none starting, more than 15 seconds after
        // creation, counts as interrupted: it is switched to review with a message and written
        // back. If that write fails, the changed object is still returned.
        if (state.optString("status").equals("recording") && RecordingService.activeId.isEmpty()
                && !RecordingService.captureStarting
                && System.currentTimeMillis() - state.optLong("created_at") > 15000L) {
            try {
                String message = L.t(
                        "ضبط قطع شده؛ فایل محفوظ است. درخواست را دوباره بگو یا چت را باز کن.");
                state.put("status", "review").put("error", message);
                WidgetState.patch(context, id, "hati", state);
            } catch (Exception ignored) {}
        }
        return state;
    }

    /**
     * Requires no operation and some text, plus either a busy status or an attempted turn that
     * ended in error; && binds tighter than ||, so attempted and error count only together.
     */
    static boolean canStop(JSONObject state) {
        return state.optString("operation").isEmpty()
                && !state.optString("text").isEmpty()
                && (busy(state) || state.optBoolean("attempted")
                && state.optString("status").equals("error"));
    }

    static void requestStop(Context context, String
            requestId) throws Exception {
        // The check and patch hold the store's lock; the widget refresh after it takes the
        // widgets' lock, so it runs once this one is let go.
        synchronized (HatiStore.class) {
            // get and patch lock the same HatiStore.class monitor, so calling them here re-enters
            // the lock held by this block.
            JSONObject state = get(context);
            // A different id means this request is no longer the current turn, so the stop is
            // dropped without error.
            if (!requestId.equals(state.optString("id"))
                    || !canStop(state)) return;
            // This patch names cancel_requested, so it passes its own cancellation check; later
            // patches without that key throw StopRequested.
            patch(context, requestId, "cancel_requested", true,
                    "status", "stopping", "error", "");
        }
        // The transport is interrupted on its own thread, so the stop does not wait for it.
        new Thread(() -> HatiConversation.interruptTransport(
                requestId), "hati-stop-transport").start();
        HatiService.start(context);
        NativeWidgets.refreshChat(context);
    }

    static boolean busy(JSONObject state) {
        return Arrays.asList("recording", "connecting", "uploading",
                "transcribing", "sending", "waiting", "queued",
                "stopping", "applying", "undoing")
                .contains(state.optString("status"));
    }

    /**
     * Only the review status qualifies; then a known failure code or one of two exact error texts
     * marks the turn as blocked by a changed chat context.
     */
    static boolean contextReview(JSONObject state) {
        if (!"review".equals(state.optString("status"))) return false;
        String code = state.optString("failure_code");
        String error = state.optString("error");
        return CONTEXT_CHANGED.equals(code) || "CHAT_SUPERSEDED".equals(code)
                || "CONVERSATION_NOT_FOUND".equals(code)
                || OLD_CONTEXT_MESSAGE.equals(error)
                || "The chat or suggestion changed. Open HATI to pick the right one.".equals(error);
    }

    /**
     * A context review that was never attempted, has no accept_reference and has non-blank text
     * still holds a draft that can be sent again.
     */
    static boolean hasReviewDraft(JSONObject state) {
        return contextReview(state)
                && !state.optBoolean("attempted")
                && state.optJSONObject("accept_reference") == null
                && !state.optString("text").trim().isEmpty();
    }

    static synchronized JSONObject begin(Context context, String text, boolean recording) throws Exception {
        String id = SessionStore.id(context);
        if (id.isEmpty()) throw new SecurityException("Login needed");
        JSONObject current = get(context);
        // The attempted-plus-error state that makes canStop true also blocks a new turn, as every
        // busy status does.
        if (busy(current) || (current.optBoolean("attempted") && current.optString("status").equals("error")))
            throw new IllegalStateException("A turn is already active");
        // A context review drops the conversation. So does a done turn idle for more than
        // 1,800,000 ms (30 minutes) since its updated_at.
        String conversationId = contextReview(current)
                ? "" : current.optString("conversation_id");
        if ("done".equals(current.optString("status"))
                && System.currentTimeMillis()
                - current.optLong("updated_at") > 30 * 60 * 1000L)
            conversationId = "";
        // Built from scratch, so fields of the previous turn such as proposal or actions are not
        // copied. id is what patch and matches compare against.
        JSONObject next = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("owner", id)
                .put("request_id", UUID.randomUUID().toString())
                .put("conversation_id", conversationId)
                .put("created_at", System.currentTimeMillis())
                .put("captured_at", Instant.now().toString())
                .put("status", recording ? "recording" : "queued")
                .put("text", text == null ? "" : text)
                .put("reply", "")
                .put("error", "")
                .put("actions", new JSONArray());
        // reply_reference wins over an older followup_reference, and either one is kept only when
        // the conversation continues.
        JSONObject reference = current.optJSONObject("reply_reference");
        if (reference == null)
            reference = current.optJSONObject("followup_reference");
        if (!conversationId.isEmpty() && reference != null)
            next.put("followup_reference", reference);
        WidgetState.patch(context, id, "hati", next);
        return next;
    }

    /**
     * values must alternate key and value, e.g. ("status", "error", "error", msg) sets two keys;
     * an odd count fails when the last value is read.
     */
    static synchronized JSONObject patch(Context context, String requestId,
            Object... values) throws Exception {
        JSONObject state = get(context);
        // An empty id, a different current turn, or a different logged-in owner rejects the write
        // as stale before anything is changed.
        if (requestId.isEmpty() || !requestId.equals(state.optString("id"))
                || !SessionStore.id(context).equals(
                state.optString("owner")))
            throw new SecurityException("Stale interaction");
        // Once a stop was requested, only patches that touch cancel_requested may go through.
        boolean allowsCancellation = false;
        for (int index = 0; index < values.length; index += 2) {
            if ("cancel_requested".equals(String.valueOf(values[index])))
                allowsCancellation = true;
        }
        if (state.optBoolean("cancel_requested")
                && !allowsCancellation)
            throw new StopRequested();
        for (int index = 0; index < values.length; index += 2)
            state.put(String.valueOf(values[index]), values[index + 1]);
        // updated_at is the clock begin reads for its 30-minute conversation reset.
        state.put("updated_at", System.currentTimeMillis());
        WidgetState.patch(context, state.getString("owner"), "hati", state);
        return state;
    }

    /**
     * Being an IOException, it reaches handlers written for I/O failures as well as code that
     * catches it by name.
     */
    static final class StopRequested extends IOException {
        StopRequested() {
            super("Stop requested");
        }
    }

    /**
     * True only for a non-empty id equal to the current turn's id; unlike patch, the owner is not
     * checked.
     */
    static boolean matches(Context context, String requestId) {
        return !requestId.isEmpty() &&
                requestId.equals(get(context).optString("id"));
    }

    /**
     * True when the instant falls on a different local date than today in the reminder zone. A
     * missing or unparsable value also counts as old.
     */
    static boolean oldDay(String value) {
        try {
            return !Instant.parse(value).atZone(ReminderClock.zone())
                    .toLocalDate().equals(LocalDate.now(ReminderClock.zone()));
        } catch (Exception error) {
            return true;
        }
    }

    static void error(Context context, String requestId, String message) {
        // A stale request or StopRequested is swallowed here, and the chat widget is refreshed
        // either way.
        try {
            patch(context, requestId, "status", "error", "error", message);
        } catch (Exception ignored) {
        }
        NativeWidgets.refreshChat(context);
    }

    static void queue(Context context, String requestId) {
        queue(context, requestId,
                L.t("منتظر اتصال؛ درخواستت محفوظ است."));
    }

    static void queue(Context context, String requestId, String message) {
        // Even when the patch is rejected, background work is scheduled and the widget refreshed.
        try {
            patch(context, requestId, "status", "queued", "error", message);
        } catch (Exception ignored) {}
        HatiWorker.schedule(context);
        NativeWidgets.refreshChat(context);
    }

    static String status(JSONObject state) {
        switch (state.optString("status")) {
            case "recording": return L.t("دارم گوش می‌دم…");
            case "connecting": return L.t("در حال اتصال به سرویس…");
            case "transcribing": return L.t("دارم صدات رو به متن تبدیل می‌کنم…");
            case "sending": case "waiting": return L.t("هاتی داره درخواستت رو بررسی می‌کنه…");
            // A queued turn shows its stored error text when one is set, e.g. the
            // waiting-for-connection message from queue.
            case "queued": return state.optString("error").isEmpty()
                    ? L.t("در صف ارسال؛ ویس روی گوشی محفوظ است.") : state.optString("error");
            case "stopping": return L.t("دارم توقف پاسخ را تأیید می‌کنم…");
            // The fallback text is used only when the error key is missing; begin writes an empty
            // error, and an empty string is returned as is.
            case "error": case "review": return state.optString("error", L.t("برای ادامه دوباره بزن."));
            case "uploading": return L.t("در حال ارسال ویس… ") + WidgetArtwork.digits(state.optInt("upload_percent")) + L.t("٪");
            case "applying": return L.t("دارم نتیجهٔ ثبت رو بررسی می‌کنم…");
            case "undoing": return L.t("دارم نتیجهٔ برگشت رو بررسی می‌کنم…");
            // Done and any unlisted status show the reply, or the prompt text when no reply exists
            // yet.
            default: return state.optString("reply").isEmpty() ? L.t("به هاتی بگو…") : state.optString("reply");
        }
    }

    /**
     * Only done, queued and error turns get a command; queued and error always map to retry.
     */
    static String command(JSONObject state) {
        if (!state.optString("status").equals("done")
                && !state.optString("status").equals("queued")
                && !state.optString("status").equals("error")) return "";
        if (state.optString("status").equals("error")
                || state.optString("status").equals("queued"))
            return "retry";
        if (state.optJSONObject("proposal") != null) return "accept";
        JSONArray actions = state.optJSONArray("actions");
        // Apply and undo are offered only for exactly one action: apply for a pending reminder
        // create or edit, undo for an applied action of a listed type.
        if (actions != null && actions.length() == 1) {
            JSONObject action = actions.optJSONObject(0);
            if (action != null && action.optString("status").equals("pending")
                    && (action.optString("type").equals("create_reminder")
                    || action.optString("type").equals("edit_reminder"))) {
                return "apply";
            }
            if (action != null && action.optString("status").equals("applied")
                    && Arrays.asList("create_reminder", "edit_reminder", "delete_reminder",
                    "complete_reminder", "create_note", "edit_note",
                    "delete_note").contains(action.optString("type")))
                return "undo";
        }
        return (actions == null || actions.length() == 0) && state.optJSONObject("proposal") != null ? "accept" : "";
    }
}
