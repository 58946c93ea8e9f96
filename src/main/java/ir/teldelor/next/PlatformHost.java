/*
 * Connects a hosted web page to on-device services. It runs local workspace requests, handles
 * native commands, starts and controls recordings, and streams cached or draft audio back to the
 * page. Page messages arrive through onLocal and onNative. State flows back through poll, which a
 * 500 ms tick drives while resumed and which pushes only changed JSON snapshots, plus an 80 ms
 * level loop that runs while a recording is active. Two single-thread executors keep disk and
 * network work off the main thread. The activity must route permission, document and sign-in
 * results back through permissionResult, exportResult and authResult, and call close when done.
 */
package ir.teldelor.next;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Bridges the web page to native capture, local workspace, audio serving and exports.
final class PlatformHost {
    private final MainActivity activity;
    private final MainActivity.Page web;
    private final OriginPolicy policy = new OriginPolicy("https://app.notes.example");
    private final NativeSignIn signIn;
    /**
     * Runs workspace requests and export writes one at a time, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept separate from io so a slow token check over the network never delays local workspace
     * replies.
     */
    private final ExecutorService sessionIo = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * levelOn is true while the level runnable is scheduled. alarmSettingsRequested stays false
     * until the page first asks, so resume and session sync push alarm state only after that.
     */
    private boolean closed, levelOn, alarmSettingsRequested;
    /**
     * purpose holds the requested capture kind while a permission dialog is open. lastCapture and
     * lastLocal hold the last JSON pushed, so poll can skip identical updates. error is a one-shot
     * message that the next poll delivers and clears.
     */
    private String purpose = "", lastCapture = "", lastLocal = "", error = "";
    /**
     * Token currently being validated on sessionIo, used to drop duplicate submissions of the same
     * value.
     */
    private String syncingToken = "";
    /**
     * Identifies the single outstanding save-document request; while exportId is non-empty,
     * offerExport refuses to open another picker.
     */
    private String exportId = "", exportOwner = "";
    private final Runnable tick = new Runnable() {
        // Reschedules itself every 500 ms on the main looper until close sets closed; resume
        // starts it and pause removes it.
        @Override public void run() { poll(); if (!closed) main.postDelayed(this, 500); }
    };
    private final Runnable level = new Runnable() {
        @Override public void run() {
            // Cleared first so that an early return leaves the loop marked stopped and levelSoon
            // can start it again.
            levelOn = false;
            if (closed || RecordingService.activeId.isEmpty()) return;
            // If the page has left the app origin, the call is skipped but the loop keeps running.
            // The payload is a two-element array such as [amplitude,1] while paused and
            // [amplitude,0] otherwise.
            if (policy.sameOrigin(web.url()))
                web.call("__teldelorLevel", "[" + RecordingService.amplitude + "," + (RecordingService.paused ? 1 : 0) + "]");
            levelOn = true;
            main.postDelayed(this, 80);
        }
    };

    PlatformHost(MainActivity activity, MainActivity.Page web) {
        this.activity = activity; this.web = web; signIn = new NativeSignIn(activity, web);
    }
    void register() { }

    /**
     * Joins four bundled scripts in a fixed order, one newline apart. An unreadable asset throws
     * instead of returning a partial script.
     */
    String script() throws IOException {
        return SiteAssets.read(activity, "platform/installed-recurrence.js") + "\n"
                + SiteAssets.read(activity, "platform/installed-model.js") + "\n"
                + SiteAssets.read(activity, "platform/offline.js") + "\n"
                + SiteAssets.read(activity, "platform/capture.js");
    }

    /**
     * Parses the message on the caller's thread, so malformed JSON throws straight back to the
     * caller. It then runs the workspace handler on io and blocks up to 20 seconds; a longer wait
     * throws a timeout to the caller.
     */
    String onLocal(String text) throws Exception {
        JSONObject message = new JSONObject(text);
        Future<String> result = io.submit(() -> {
            JSONObject reply;
            // A SecurityException becomes ACCOUNT_CHANGED and any other failure becomes
            // LOCAL_UNAVAILABLE. In both cases the reply echoes the original request field.
            try { reply = InstalledWorkspace.handle(activity, message); }
            catch (Exception error) {
                reply = new JSONObject();
                try { reply.put("request", message.optString("request"))
                        .put("error", error instanceof SecurityException ? "ACCOUNT_CHANGED" : "LOCAL_UNAVAILABLE"); }
                catch (Exception ignored) { }
            }
            String out = reply.toString();
            // After close the reply is discarded and an empty string is returned.
            if (closed) return "";
            // A successful export finish offers the user a place to save the file.
            if (message.optString("action").equals("export-finish") && !out.contains("\"error\"")) main.post(() -> {
                // Needs value.id in the reply; if it is missing the exception is swallowed and no
                // picker opens.
                try { offerExport(message.optString("owner"), new JSONObject(out).getJSONObject("value").getString("id")); }
                catch (Exception ignored) { }
            });
            return out;
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Dispatches on the message type; unknown types do nothing. Any exception, including bad JSON,
     * leaves a localized error that the next poll reports to the page.
     */
    void onNative(String text) {
        try {
            JSONObject message = new JSONObject(text);
            switch (message.optString("type")) {
                case "session": syncToken(message.optString("token")); break;
                // View haptics and sound effects must run on the main thread, so both are posted
                // there.
                case "tick": main.post(() -> {
                    View root = activity.getWindow().getDecorView();
                    root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    root.playSoundEffect(SoundEffectConstants.CLICK);
                }); break;
                case "reminder-capabilities": ReminderPermissions.offer(activity); break;
                case "theme": WidgetTheme.sync(activity, message); NativeWidgets.refreshAll(activity); break;
                case "widgets-changed": OfflineSync.schedule(activity); break;
                case "widget-language": {
                    String language = RecordingTransfer.explicitSpeech(message.optString("language"));
                    String request = message.optString("id");
                    // Gives up unless the language is recognized, the owner is the signed-in
                    // account, the stored request matches the id, and no other processing is
                    // running or holding the conversation lock.
                    if (language.isEmpty() || !SessionStore.id(activity).equals(message.optString("owner"))
                            || !HatiStore.matches(activity, request) || HatiService.running
                            || HatiConversation.lock.isLocked()) break;
                    JSONObject waiting = HatiStore.get(activity);
                    // Only an unattempted language-uncertain request may be retried with a chosen language.
                    if (!waiting.optString("failure_code").equals("LANGUAGE_UNCERTAIN")
                            || waiting.optBoolean("attempted")) break;
                    JSONObject source = RecordStore.get(activity, waiting.optString("recording_id"));
                    // The linked recording must also belong to the current account before anything
                    // is changed.
                    if (!source.optString("owner").equals(SessionStore.id(activity))) break;
                    // Order matters: the language is saved on the recording, then the request is
                    // requeued with its failure fields cleared, and only then is the service
                    // started to pick it up.
                    RecordStore.update(activity, source.getString("id"), "speech_language", language);
                    HatiStore.patch(activity, request, "status", "queued",
                            "failure_code", "", "error", "");
                    HatiService.start(activity);
                    break;
                }
                case "widget-command": {
                    String action = message.optString("action");
                    // Only four actions pass. Each is forwarded to WidgetActions as the intent
                    // action hati-<action>, so retry becomes hati-retry, carrying the same owner
                    // and id.
                    if (Arrays.asList("send", "discard", "retry", "cancel").contains(action)
                            && SessionStore.id(activity).equals(message.optString("owner"))
                            && HatiStore.matches(activity, message.optString("id")))
                        new WidgetActions().onReceive(activity, new Intent("hati-" + action)
                                .putExtra("owner", message.optString("owner"))
                                .putExtra("id", message.optString("id")));
                    break;
                }
                case "session-refresh": syncCookie(); break;
                case "google-login": signIn.start(); break;
                case "logout":
                    // Cached media and the stored session are wiped before the recording and
                    // transfer services are stopped.
                    MediaCache.clear(activity); SessionStore.clear(activity);
                    activity.stopService(new Intent(activity, RecordingService.class));
                    activity.stopService(new Intent(activity, TransferService.class));
                    break;
                case "capture": capture(message); break;
                // Clearing both snapshots makes the next poll resend the full widget, local and
                // capture state even if nothing changed.
                case "capture-state": lastCapture = ""; lastLocal = ""; poll(); break;
                case "capture-ack": {
                    String id = message.optString("id");
                    // Only a record owned by the current account is marked delivered; other ids
                    // are ignored.
                    if (RecordStore.get(activity, id).optString("owner").equals(SessionStore.id(activity)))
                        RecordStore.update(activity, id, "delivered", "true");
                    break;
                }
                case "capture-retry": {
                    String id = message.optString("id");
                    JSONObject row = RecordStore.get(activity, id);
                    // A retry starts only for the owner's record, when it is not in recovery and
                    // no transfer is already running.
                    if (row.optString("owner").equals(SessionStore.id(activity)) && !row.optString("status").equals("recovery")
                            && TransferService.activeId.isEmpty())
                        activity.startForegroundService(new Intent(activity, TransferService.class).putExtra("record_id", id));
                    break;
                }
                case "phone-refresh": OfflineSync.schedule(activity); break;
                case "test-notification": PhoneReminders.test(activity); break;
                case "alarm-settings":
                    // Once set, the flag makes resume and session sync keep the page's alarm panel
                    // up to date.
                    alarmSettingsRequested = true;
                    sendAlarmSettings(AlarmMode.settingsAction(activity, message));
                    break;
                default: break;
            }
        } catch (Exception ignored) {
            error = L.t("فایل گوشی محفوظ است؛ عملیات کامل نشد.");
        }
    }

    /**
     * Takes the session token from the WebView cookie header and validates it only if one was
     * found.
     */
    void syncCookie() { String token = SessionStore.cookieToken(WebCookies.header(activity)); if (!token.isEmpty()) syncToken(token); }

    // Validates the token off the main thread; a newer session generation wins over this result.
    private void syncToken(String token) {
        // Accepts 30 to 4096 characters from the set A-Z, a-z, 0-9, underscore, dot and hyphen. It
        // returns early when the token is already being checked or is already the stored token.
        if (!token.matches("[A-Za-z0-9_.-]{30,4096}") || token.equals(syncingToken)
                || token.equals(SessionStore.read(activity).optString("token"))) return;
        syncingToken = token;
        // Each call takes a new generation before queuing. If token A gets 5 and token B then gets
        // 6, A's later result fails the 5 == 6 check below and skips the cache, sync and widget
        // follow-ups.
        int generation = SessionStore.generation.incrementAndGet();
        sessionIo.execute(() -> {
            try {
                JSONObject session = NativeApi.json("/api/auth/me", token, "GET", null);
                SessionStore.saveCurrent(activity, token, session, generation);
                if (generation == SessionStore.generation.get()) {
                    PhoneCache.get(activity).put(session.getString("id"), "/api/auth/me", session);
                    OfflineSync.schedule(activity);
                    NativeWidgets.refreshAll(activity);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs whether validation succeeded or threw, so a failed check still frees the
                // token and refreshes the page.
                syncingToken = "";
                main.post(() -> { poll(); refreshAlarmSettings(); });
            }
        });
    }

    /**
     * start requires a signed-in account and is ignored while a recording is active. stop, pause
     * and discard are forwarded only while a recording is active; any other action does nothing.
     */
    private void capture(JSONObject message) {
        String action = message.optString("action");
        if (action.equals("start")) {
            if (SessionStore.id(activity).isEmpty()) { error = L.t("ابتدا وارد حسابت شو؛ ضبطی شروع نشده."); poll(); return; }
            if (RecordingService.activeId.isEmpty()) {
                purpose = message.optString("purpose");
                // Unknown or missing purposes fall back to note, so "memo" becomes "note".
                if (!Arrays.asList("note", "chat", "composer").contains(purpose)) purpose = "note";
                WidgetState.preferences(activity).edit()
                        .putString("language", RecordingPolicy.language(message.optString("language"))).apply();
                // Uses request code 53; from API 33 the notification permission is requested
                // together with the microphone. The result comes back through permissionResult.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(Build.VERSION.SDK_INT >= 33
                            ? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                            : new String[] { Manifest.permission.RECORD_AUDIO }, 53);
                else startCapture();
            }
        } else if (Arrays.asList("stop", "pause", "discard").contains(action) && !RecordingService.activeId.isEmpty())
            activity.startService(new Intent(activity, RecordingService.class).setAction(action));
    }

    /**
     * Only the exact context "chat" records for chat; any other value, including null, records a
     * note in the stored widget language.
     */
    void requestRecord(String context) {
        try {
            capture(new JSONObject().put("action", "start")
                    .put("purpose", "chat".equals(context) ? "chat" : "note")
                    .put("language", WidgetState.language(activity)));
        } catch (Exception ignored) { }
    }

    void permissionResult() {
        // Only the microphone decides the outcome; a denied notification permission does not stop
        // the capture.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startCapture();
        else { purpose = ""; error = L.t("دسترسی میکروفون داده نشد؛ ضبط شروع نشده."); poll(); }
    }

    private void startCapture() {
        if (purpose.isEmpty()) return;
        // The purpose is consumed before starting, so a second permission result finds it empty
        // and cannot start a second recording.
        String current = purpose; purpose = "";
        try {
            activity.startForegroundService(new Intent(activity, RecordingService.class).putExtra("source", "app")
                    .putExtra("purpose", current).putExtra("language", WidgetState.language(activity))
                    .putExtra("auto_transfer", !current.equals("composer")));
        }
        // Android may refuse to start the foreground service.
        catch (RuntimeException ignored) {
            error = L.t("میکروفون آماده نشد؛ دسترسی را بررسی کن.");
            poll();
        }
    }

    void resume() {
        syncCookie(); OfflineSync.pushSoon(activity); OfflineSync.schedule(activity);
        // Removing the callback before posting keeps repeated resumes from running two tick loops.
        main.removeCallbacks(tick); main.post(tick);
        refreshAlarmSettings();
    }

    /**
     * An empty status asks for the current state without reporting a new action result.
     */
    void refreshAlarmSettings() { if (alarmSettingsRequested) sendAlarmSettings(""); }

    private void sendAlarmSettings(String status) {
        if (closed || !policy.sameOrigin(web.url())) return;
        try { web.call("__teldelorUpdateAlarmSettings", AlarmMode.settingsState(activity, status).toString()); }
        catch (JSONException ignored) { Log.w("PlatformHost", "Alarm settings state unavailable"); }
    }
    /**
     * Stops both loops and resets levelOn so that levelSoon can restart the level loop after the
     * next resume.
     */
    void pause() { main.removeCallbacks(tick); main.removeCallbacks(level); levelOn = false; }
    /**
     * Starts the level loop only if it is not already scheduled and a recording is active.
     */
    private void levelSoon() { if (!levelOn && !closed && !RecordingService.activeId.isEmpty()) { levelOn = true; main.postDelayed(level, 80); } }

    /**
     * Does nothing after close or while the page is off the app origin. Widget chat is pushed on
     * every call; local and capture state are pushed only when their JSON text changes.
     */
    void poll() {
        if (closed || !policy.sameOrigin(web.url())) return;
        try {
            web.call("__teldelorWidgetChat.update", String.valueOf(WidgetChat.snapshot(activity)));
            JSONObject local = InstalledWorkspace.status(activity);
            if (!local.toString().equals(lastLocal)) { lastLocal = local.toString(); web.call("__teldelorLocalChanged", local.toString()); }
            JSONObject state = new JSONObject();
            JSONArray records = new JSONArray();
            JSONObject active = null;
            String me = SessionStore.id(activity);
            // At most 20 records of the current account are sent to the page.
            for (JSONObject summary : RecordStore.list(activity)) {
                // The limit is checked before the owner filter, so records of other accounts never
                // count toward the 20.
                if (records.length() >= 20) break;
                JSONObject row = RecordStore.get(activity, summary.optString("id"));
                if (!row.optString("owner").equals(me)) continue;
                // The active row is copied before live fields are added, so the entry in records
                // keeps the stored values.
                if (row.optString("id").equals(RecordingService.activeId))
                    active = new JSONObject(row.toString()).put("recording", true)
                        .put("paused", RecordingService.paused)
                        .put("elapsed_ms", RecordingService.elapsedMs)
                        .put("amplitude", RecordingService.amplitude);
                records.put(row);
            }
            state.put("active", active == null ? JSONObject.NULL : active).put("records", records);
            // The error is sent once and then cleared. Because it changes the JSON, the
            // deduplication below cannot swallow it.
            if (!error.isEmpty()) { state.put("error", error); error = ""; }
            levelSoon();
            if (!state.toString().equals(lastCapture)) { lastCapture = state.toString(); web.call("__teldelorCaptureState", state.toString()); }
        } catch (Exception e) { Log.w("PlatformHost", "poll", e); }
    }

    /**
     * Serves two kinds of audio. Same-origin GET media paths come from the account's phone cache,
     * with byte-range support. Composer drafts come from the recording store as whole files.
     * Returning null lets the WebView load the request normally.
     */
    WebResourceResponse audio(WebResourceRequest request) {
        if (policy.sameOrigin(request.getUrl().toString()) && "GET".equals(request.getMethod())) {
            String path = PhoneArchiveWorker.canonicalPath(request.getUrl().getPath());
            String owner = SessionStore.id(activity);
            if (!owner.isEmpty() && PhoneArchiveWorker.mediaPath(path)) try {
                JSONObject descriptor = PhoneCache.get(activity).media(owner, path);
                if (descriptor == null) return null;
                File file = new File(descriptor.getString("file"));
                // end starts at the last byte index; a file of 1000 bytes gives end 999.
                long size = descriptor.getLong("bytes"), end = size - 1;
                // A missing file, or one whose length differs from the cached byte count, is not
                // served.
                if (!file.isFile() || file.length() != size) return null;
                String header = request.getRequestHeaders().get("Range");
                if (header == null) header = request.getRequestHeaders().get("range");
                long start = 0; int code = 200;
                if (header != null) {
                    // Only one range of the form bytes=start- or bytes=start-end is accepted.
                    // Suffix ranges such as bytes=-500 and multiple ranges get 416.
                    if (!header.matches("bytes=\\d+-\\d*")) return SiteAssets.error(416);
                    String[] range = header.substring(6).split("-", -1);
                    start = Long.parseLong(range[0]);
                    // An end past the file is clamped: for 1000 bytes, bytes=900-5000 serves 900
                    // to 999, so total is 100.
                    if (!range[1].isEmpty()) end = Math.min(end, Long.parseLong(range[1]));
                    // bytes=500-100 and, for a 1000-byte file, bytes=1000- both get 416.
                    if (start > end || start >= size) return SiteAssets.error(416);
                    code = 206;
                }
                // Skip to the requested offset in the source file.
                InputStream raw = new FileInputStream(file);
                // skip may move fewer bytes than asked, so it loops. A return of zero or less is
                // treated as an unreachable offset, and the stream is closed before 416 is
                // returned.
                for (long skipped = 0; skipped < start;) {
                    long count = raw.skip(start - skipped);
                    if (count <= 0) { raw.close(); return SiteAssets.error(416); }
                    skipped += count;
                }
                long total = end - start + 1;
                // Stops the stream after total bytes. For bytes=200- on 1000 bytes it yields 800
                // bytes and then -1, even though the file has more.
                InputStream bounded = new FilterInputStream(raw) {
                    long left = total;
                    @Override public int read() throws IOException {
                        if (left <= 0) return -1; int value = in.read(); if (value >= 0) left--; return value;
                    }
                    @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                        if (left <= 0) return -1;
                        // The cast cannot overflow because the value never exceeds count, which is
                        // an int.
                        int read = in.read(buffer, offset, (int) Math.min(left, count));
                        if (read > 0) left -= read; return read;
                    }
                };
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
                headers.put("Content-Security-Policy", "default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline'; sandbox");
                headers.put("Accept-Ranges", "bytes"); headers.put("Content-Length", String.valueOf(total));
                if (code == 206) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
                // Parameters are dropped from the MIME type, so audio/mp4 with a codecs suffix is
                // served as plain audio/mp4. The reason phrase follows the code.
                return new WebResourceResponse(descriptor.optString("mime", "application/octet-stream").split(";")[0], null,
                        code, code == 200 ? "OK" : "Partial Content", headers, bounded);
            } catch (Exception ignored) { return null; }
        }
        // Composer draft audio, requested from the app origin or the local assets host.
        Uri uri = request.getUrl();
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean assets = "appassets.androidplatform.net".equals(uri.getHost());
        // Draft audio is served from the asset host under any path, or from the app origin under
        // /api/__phone-audio/; anything else is left to the WebView.
        boolean archive = policy.sameOrigin(uri.toString()) && path.startsWith("/api/__phone-audio/");
        if (!assets && !archive) return null;
        try {
            String origin = request.getRequestHeaders().get("Origin");
            if (origin == null) origin = request.getRequestHeaders().get("origin");
            // Main-frame and non-GET requests get 403. The asset host also needs the exact app
            // Origin and a /native-audio/ path. The origin path allows a missing Origin but
            // rejects any other one.
            if (request.isForMainFrame() || !request.getMethod().equals("GET")
                    || (assets && (!"https://app.notes.example".equals(origin)
                    || !path.startsWith("/native-audio/"))) || (origin != null
                    && !"https://app.notes.example".equals(origin))) return SiteAssets.error(403);
            // A URL with no last segment gives a null id, which throws and ends in 403 through the
            // catch.
            String id = request.getUrl().getLastPathSegment();
            JSONObject row = RecordStore.get(activity, id);
            // Refuses another account's row, the recording still being captured, and any
            // non-composer recording.
            if (!row.optString("owner").equals(SessionStore.id(activity)) || id.equals(RecordingService.activeId)
                    || !row.optString("purpose").equals("composer")) return SiteAssets.error(403);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "https://app.notes.example");
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // Always sends the whole file with 200; Range headers are not honoured on this path.
            return new WebResourceResponse("audio/mp4", null, 200, "OK", headers,
                    new FileInputStream(RecordStore.audio(activity, id)));
        } catch (Exception e) { return SiteAssets.error(403); }
    }

    /**
     * Only one export may be pending, and only for the signed-in owner. info runs before the
     * fields are set, so a failure leaves no pending export. Request code 54 returns through
     * exportResult.
     */
    private void offerExport(String owner, String id) throws Exception {
        if (!exportId.isEmpty() || !owner.equals(SessionStore.id(activity))) return;
        JSONObject draft = PhoneExport.info(activity, owner, id);
        exportOwner = owner; exportId = id;
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(draft.getString("mime").split(";")[0]).putExtra(Intent.EXTRA_TITLE, draft.getString("name")), 54);
    }

    // Cancelling keeps the export snapshot; only a complete write deletes it.
    void exportResult(int code, Intent data) {
        // The pending export is cleared before any check, so every result, including a cancel,
        // frees the slot for the next offer.
        String id = exportId, owner = exportOwner;
        exportId = ""; exportOwner = "";
        if (id.isEmpty() || code != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        io.execute(() -> {
            try {
                // The owner is checked again on io and before every 64 KiB chunk, so an account
                // switch partway through stops the write.
                if (!owner.equals(SessionStore.id(activity))) throw new SecurityException();
                // Its return value is unused; an exception from it aborts before the destination
                // is opened.
                PhoneExport.info(activity, owner, id);
                try (InputStream raw = new FileInputStream(PhoneExport.file(activity, owner, id, ".data"))) {
                    try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                        if (output == null) throw new IOException();
                        byte[] bytes = new byte[65536]; int count;
                        while ((count = raw.read(bytes)) != -1) {
                            if (!owner.equals(SessionStore.id(activity))) throw new SecurityException();
                            output.write(bytes, 0, count);
                        }
                    }
                }
                // The snapshot files are deleted only after both streams close without error. Any
                // failure keeps them and shows a localized toast.
                PhoneExport.file(activity, owner, id, ".data").delete();
                PhoneExport.file(activity, owner, id, ".json").delete();
            } catch (Exception ignored) {
                main.post(() -> Toast.makeText(activity,
                        L.t("ذخیرهٔ فایل کامل نشد؛ اصل اطلاعات محفوظ است."), Toast.LENGTH_LONG).show());
            }
        });
    }

    void authResult(int code, Intent data) { signIn.result(code, data); }
    /**
     * Setting closed first stops pending loops and late io replies from touching the page.
     * removeCallbacksAndMessages(null) drops tick, level and every posted runnable, and
     * shutdownNow interrupts both executors.
     */
    void close() { closed = true; signIn.close(); main.removeCallbacksAndMessages(null); io.shutdownNow(); sessionIo.shutdownNow(); }
}
