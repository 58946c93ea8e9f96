/*
 * Turns one stored recording into text, one transfer at a time across the process. perform takes a
 * class-wide lock and publishes the id in activeId, which RecordStore.delete checks. It then
 * confirms with the server that the signed-in account owns the record and marks the record
 * uploading. Chat purposes send the audio to a transcription endpoint that returns text directly.
 * Other recordings are uploaded as a note, or reuse a stored note_id, and the code then polls for
 * a transcription or requests one. Both paths store the text with status ready. The finally block
 * clears activeId and releases the lock.
 */
package ir.teldelor.next;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

final class RecordingTransfer {
    /**
     * Volatile so threads outside the lock see the current id; "" means no transfer is running.
     */
    static volatile String activeId = "";

    /**
     * Callers wait up to two seconds for the lock and then get Busy.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    static final class Busy extends IOException {
        Busy() {
            super("Another voice transfer is active");
        }
    }

    static String explicitSpeech(String value) {
        // Anything other than "fa" or "en", including null, yields "".
        return "fa".equals(value) || "en".equals(value) ? value : "";
    }

    static Map<String, String> speechFields(JSONObject item, String duration) {
        // LinkedHashMap keeps duration first; speech_language is added only when it is explicitly
        // "fa" or "en".
        Map<String, String> values = new LinkedHashMap<>();
        values.put("duration", duration);
        if (!explicitSpeech(item.optString("speech_language")).isEmpty())
            values.put("speech_language", explicitSpeech(item.optString("speech_language")));
        return values;
    }

    static void perform(
            Context context, String id)
            throws Exception {
        if (!lock.tryLock(2, TimeUnit.SECONDS))
            throw new Busy();
        try {
            activeId = id;
            // Checking for interruption after taking the lock lets a cancelled worker leave before
            // any file or network work; finally still resets state.
            if (Thread.currentThread()
                    .isInterrupted())
                throw new InterruptedIOException();
            JSONObject item =
                    RecordStore.get(context, id);
            JSONObject session =
                    SessionStore.read(context);
            // A record that is already ready, has nonblank text and belongs to the session returns
            // without any network call.
            if (item.optString("status")
                    .equals("ready")
                    && !item.optString("text")
                    .trim().isEmpty()
                    && session.optString("id")
                    .equals(item.optString("owner")))
                return;
            String token =
                    session.optString("token");
            JSONObject me = NativeApi.json(
                    "/api/auth/me", token,
                    "GET", null);
            // The server's account id must match both the stored session id and the record's
            // owner. canUpload rejects an empty owner, so records without an owner are never
            // uploaded.
            String owner = me.getString("id");
            if (!owner.equals(
                    session.optString("id"))
                    || !RecordingPolicy.canUpload(
                    item.optString("owner"),
                    owner))
                throw new SecurityException(
                        "Wrong recording owner");
            // Reads the session id again to catch a sign-out or account switch during the
            // /api/auth/me call.
            if (!owner.equals(
                    SessionStore.id(context)))
                throw new SecurityException(
                        "Account changed before upload");
            if (id.equals(
                    RecordingService.activeId))
                throw new IllegalStateException(
                        "Recording is still active");
            if (item.optString("status")
                    .equals("recovery"))
                throw new IllegalStateException(
                        "Unfinalized recording requires review");
            // The uploading status is saved and widgets are refreshed before any audio is sent.
            item.put("owner", owner)
                    .put("status", "uploading")
                    .put("error", "");
            RecordStore.save(context, item);
            NativeWidgets.refreshAll(context);
            String language =
                    RecordingPolicy.language(
                            item.optString("language"));
            String noteId =
                    item.optString("note_id");
            JSONObject note;
            if ("chat".equals(item.optString("purpose"))
                    || "widget-chat".equals(
                    item.optString("purpose"))) {
                // Duration is floored to whole seconds with a minimum of 1: 2500 ms gives 2, and
                // 400 ms gives 1.
                long seconds = Math.max(1, item.optLong("duration_ms") / 1000);
                String turn = item.optString("widget_turn");
                // A one-element array lets the progress lambda keep the last reported percent
                // between calls.
                int[] lastPercent = {-1};
                note = NativeApi.upload(
                        "/api/chat/transcribe",
                        token,
                        RecordStore.audio(
                                context, id),
                        speechFields(item, String.valueOf(seconds)),
                        language,
                        (sent, total) -> {
                            // Math.max guards against a zero total dividing by zero.
                            int percent = (int) (sent * 100L / Math.max(1L, total));
                            // Reports on the first call, on entering a new tens band, and at 100.
                            // Sent percents 3, 7, 12, 15, 100 report only at 3, 12 and 100.
                            if (percent == 100 || percent / 10 != lastPercent[0] / 10 || lastPercent[0] < 0) {
                                lastPercent[0] = percent;
                                // Only recordings with a widget_turn get progress written to the
                                // conversation store; at 100 the stage becomes transcribing.
                                if (!turn.isEmpty()) {
                                    HatiConversation.owned(context, turn, owner);
                                    HatiStore.patch(context, turn, "stage", percent == 100 ? "transcribing" : "uploading", "status", percent == 100 ? "transcribing" : "uploading", "upload_percent", percent);
                                    NativeWidgets.refreshChat(context);
                                }
                            }
                        });
                if (note.optString("text")
                        .trim().isEmpty())
                    throw new IOException(
                            "Empty transcript");
                // Checked again after the upload so the transcript is not saved if the account
                // changed while it ran.
                if (!owner.equals(
                        SessionStore.id(context)))
                    throw new SecurityException(
                            "Account changed");
                RecordStore.update(context, id,
                        "text",
                        note.optString("text"),
                        "status", "ready",
                        "error", "");
                // Only widget-chat turns get the transcript and a completion time copied into the
                // conversation store.
                if ("widget-chat".equals(item.optString("purpose")) && !item.optString("widget_turn").isEmpty())
                    HatiStore.patch(context, item.getString("widget_turn"), "text", note.optString("text"), "asr_completed_at", System.currentTimeMillis());
                OfflineSync.schedule(context);
                // widget-chat recordings skip the saved notice; other chat recordings get one.
                if (!"widget-chat".equals(item.optString("purpose"))) Notices.saved(context, L.t("ویس آماده است"), L.t("متن را قبل از استفاده بررسی کن؛ فایل گوشی هم نگه داشته شد."), id);
                return;
            } else if (noteId.isEmpty()) {
                long durationSeconds = Math.max(1, item.optLong("duration_ms") / 1000);
                Map<String, String> fields = speechFields(item, String.valueOf(durationSeconds));
                fields.put("recording_id", id);
                fields.put("duration", String.valueOf(durationSeconds));
                fields.put("captured_at",
                        item.optString("captured_at"));
                fields.put("title",
                        item.optString("title",
                                L.t("ضبط مستقیم گوشی")));
                note = NativeApi.upload(
                        "/api/upload-audio",
                        token,
                        RecordStore.audio(
                                context, id),
                        fields,
                        language);
                // Saving note_id at once means a later retry fetches the existing note instead of
                // uploading the audio again.
                noteId = note.getString("id");
                RecordStore.update(context,
                        id,
                        "note_id",
                        noteId,
                        "status",
                        "transcribing");
                NativeWidgets.refreshAll(context);
            } else
                note = NativeApi.json(
                        "/api/notes/" + noteId,
                        token,
                        "GET", null, language);
            // With no transcription yet, a note the server reports as processing is polled;
            // otherwise a transcription is requested.
            if (note.optString("transcription")
                    .trim().isEmpty()) {
                String state =
                        note.optString(
                                "audio_status");
                if ("processing".equals(state)
                        || "processing".equals(
                        note.optString(
                                "status"))) {
                    // Polls every 3 s for up to 180 s (about 60 requests), timed with
                    // elapsedRealtime so wall-clock changes do not affect it. Thread.sleep throws
                    // if the thread is interrupted.
                    long deadline =
                            SystemClock
                                    .elapsedRealtime()
                                    + 180_000L;
                    while (SystemClock
                            .elapsedRealtime()
                            < deadline
                            && note.optString(
                            "transcription")
                            .trim().isEmpty()) {
                        Thread.sleep(3000);
                        note = NativeApi.json(
                                "/api/notes/"
                                        + noteId,
                                token, "GET",
                                null, language);
                    }
                    // On timeout the stored note_id remains, so a later call resumes by fetching
                    // that note.
                    if (note.optString(
                            "transcription")
                            .trim().isEmpty())
                        throw new IOException(
                                "Server still processing");
                } else {
                    // Requests transcription with the chrome_first strategy and the explicit
                    // speech language, which may be "". The note is then fetched only once, so a
                    // still-empty transcription fails the check below.
                    RecordStore.update(context,
                            id, "status",
                            "transcribing");
                    NativeWidgets
                            .refreshAll(context);
                    NativeApi.json(
                            "/api/notes/"
                                    + noteId
                                    + "/transcribe",
                            token, "POST",
                            new JSONObject()
                                    .put("strategy", "chrome_first")
                                    .put("speech_language", explicitSpeech(item.optString("speech_language"))),
                            language);
                    note = NativeApi.json(
                            "/api/notes/"
                                    + noteId,
                            token, "GET",
                            null, language);
                }
            }
            // This check covers both the new upload and the reused note.
            if (note.optString("transcription")
                    .trim().isEmpty())
                throw new IOException(
                        "Empty transcript");
            if (!owner.equals(
                    SessionStore.id(context)))
                throw new SecurityException(
                        "Account changed");
            // The text and ready status are written only after the account recheck above passes.
            RecordStore.update(context, id,
                    "text",
                    note.optString(
                            "transcription"),
                    "status", "ready",
                    "error", "");
            OfflineSync.schedule(context);
            if (!"widget-chat".equals(item.optString("purpose"))) Notices.saved(context, L.t("ویس آماده است"), L.t("متن را قبل از استفاده بررسی کن؛ فایل گوشی هم نگه داشته شد."), id);
        } finally {
            // activeId is reset before unlocking so the next holder starts from "".
            activeId = "";
            lock.unlock();
        }
    }
}
