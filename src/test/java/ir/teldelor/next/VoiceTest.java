/*
 * Covers voice capture, transfer of saved recordings and the Hati chat turn, with every test
 * starting from a fresh, online, signed-in host with microphone and notification permissions.
 * Recordings are driven from the page, from saved records handed to OfflineSync or
 * TransferService, and from widget taps, notification replies and page commands. speak stands in
 * for the microphone: it fills the active recording's audio file and moves the main looper's
 * clock. Host.services() is called after each command so started services handle their intents
 * before results are read. RecordingService.activeId and TransferService.activeId are static and
 * shared between tests, so any test that sets one resets it.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording, the transfer of a saved recording, and the Hati chat turn. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Context app;

    @Before public void start() throws Exception {
        Host.fresh();
        Host.online();
        app = Host.app();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Host.signIn();
    }

    /** The device's part: the microphone fills the file the recorder writes while the clock runs. */
    private void speak(int seconds) throws Exception {
        // The file gets 16,000 bytes per second, so speak(3) writes 48,000 bytes; a recording must
        // be active, as its id picks the file.
        Files.write(RecordStore.audio(app, RecordingService.activeId).toPath(), new byte[seconds * 16_000]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private JSONObject waitFor(String id, String status) throws Exception {
        // The record is reread until its status equals the one given, then returned as stored.
        Host.until(() -> status.equals(RecordStore.get(app, id).optString("status")));
        return RecordStore.get(app, id);
    }

    // ---- recording and transfer ----

    @Test public void pageCaptureRecordsPausesStopsAndTheTranscriptIsStored() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.Page page = new Host.Page(LocalServer.get(activity));
        page.post("native", new JSONObject().put("type", "capture").put("action", "start").put("purpose", "note"));
        Host.services();
        String id = RecordingService.activeId;
        // After start the page receives a capture state whose active recording is marked as
        // recording.
        assertTrue(page.next("__teldelorCaptureState").getJSONObject("active").getBoolean("recording"));
        speak(3);
        page.post("native", new JSONObject().put("type", "capture").put("action", "pause"));
        Host.services();
        assertEquals("paused", RecordStore.get(app, id).getString("status"));
        // Five seconds pass while paused and must not count: three spoken seconds give a duration
        // of at least 3,000 and under 5,000, where counting the pause would give 8,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        page.post("native", new JSONObject().put("type", "capture").put("action", "stop"));
        Host.services();
        assertEquals("", RecordingService.activeId);
        JSONObject ready = waitFor(id, "ready");
        long duration = ready.getLong("duration_ms");
        assertTrue("the pause is not counted", duration >= 3000 && duration < 5000);
        // The transcript uses whole seconds, so any duration from 3,000 to 4,999 reads as 3
        // seconds.
        assertEquals("یادداشت صوتی " + duration / 1000 + " ثانیه‌ای", ready.getString("text"));
        Host.posted("ویس آماده است");

        page.post("native", new JSONObject().put("type", "capture").put("action", "start").put("purpose", "note"));
        Host.services();
        String second = RecordingService.activeId;
        speak(1);
        page.post("native", new JSONObject().put("type", "capture").put("action", "discard"));
        Host.services();
        // Discarding marks the record with the string true, and no transfer service may have been
        // started for it.
        assertEquals("true", RecordStore.get(app, second).getString("discarded"));
        assertTrue("nothing is sent", shadowOf((android.app.Application) app).peekNextStartedService() == null);
        page.close();
    }

    @Test public void savedRecordingIsTransferredByTheWorkerAndFailuresAreKept() throws Exception {
        JSONObject saved = new JSONObject().put("id", "rec_1700000000000_abcdef").put("owner", "account-1").put("purpose", "note")
                .put("auto_transfer", true).put("language", "fa").put("status", "saved").put("duration_ms", 4000)
                .put("captured_at", "2026-01-01T10:00:00Z");
        // 64,000 bytes are 4 seconds at 16,000 bytes per second, matching duration_ms, so the
        // transcript must read 4 seconds.
        RecordStore.save(app, saved);
        Files.write(RecordStore.audio(app, saved.getString("id")).toPath(), new byte[64_000]);
        OfflineSync.audio(app);
        assertEquals("یادداشت صوتی 4 ثانیه‌ای", waitFor(saved.getString("id"), "ready").getString("text"));

        JSONObject empty = new JSONObject(saved.toString()).put("id", "rec_1700000000001_abcdef");
        RecordStore.save(app, empty);
        // An empty audio file makes the transfer fail: an error is kept and the record stays saved
        // so it can be sent again.
        Files.write(RecordStore.audio(app, empty.getString("id")).toPath(), new byte[0]);
        app.startForegroundService(new Intent(app, TransferService.class).putExtra("record_id", empty.getString("id")));
        Host.services();
        Host.until(() -> !RecordStore.get(app, empty.getString("id")).optString("error").isEmpty());
        assertEquals("saved", RecordStore.get(app, empty.getString("id")).getString("status"));

        JSONObject refused = new JSONObject(saved.toString()).put("id", "rec_1700000000002_abcdef");
        RecordStore.save(app, refused);
        Files.write(RecordStore.audio(app, refused.getString("id")).toPath(), new byte[16_000]);
        // The previous transfer must have finished, since a transfer that starts while another
        // runs is left alone, as the next test shows.
        Host.until(() -> TransferService.activeId.isEmpty());
        // An access token the backend does not know makes the upload be refused; the widgets are
        // then flagged as needing sign-in and the record keeps a message saying the file is still
        // on the phone.
        SessionStore.saveCurrent(app, "expired-token-that-the-backend-does-not-know", SessionStore.read(app), SessionStore.generation.get());
        app.startForegroundService(new Intent(app, TransferService.class).putExtra("record_id", refused.getString("id")));
        Host.services();
        Host.until(() -> WidgetState.preferences(app).getBoolean("phone_auth_needed", false));
        Host.until(() -> RecordStore.get(app, refused.getString("id")).optString("error").equals("دوباره وارد حساب شو؛ فایل روی گوشی محفوظ است."));
    }

    @Test public void aSecondTransferWhileOneRunsIsLeftAlone() throws Exception {
        JSONObject saved = new JSONObject().put("id", "rec_1700000000003_abcdef").put("owner", "account-1").put("purpose", "note")
                .put("auto_transfer", true).put("status", "saved").put("duration_ms", 1000);
        RecordStore.save(app, saved);
        // Another id is marked as transferring, so this request must leave the saved record
        // untouched; the id is reset because the field is static.
        TransferService.activeId = "rec_1700000000004_abcdef";
        app.startForegroundService(new Intent(app, TransferService.class).putExtra("record_id", saved.getString("id")));
        Host.services();
        assertEquals("saved", RecordStore.get(app, saved.getString("id")).getString("status"));
        TransferService.activeId = "";
    }

    // ---- the Hati chat turn ----

    private int chatWidget() { return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChatWidget.class, R.layout.widget_chat_compact); }

    private void tap(int widget, String action) throws Exception {
        // The widget's action intent carries the current turn id, so a tap acts on whatever turn
        // HatiStore holds at that moment.
        NativeWidgets.action(app, widget, action, HatiStore.get(app).optString("id")).send();
        Host.services();
    }

    @Test public void widgetTurnIsRecordedSentAnsweredAndFollowedUp() throws Exception {
        int widget = chatWidget();
        tap(widget, "hati-record");
        // Two seconds are recorded between the record and send taps, so the transcript reads 2
        // seconds and the reply counts its 4 words.
        speak(2);
        tap(widget, "hati-send");
        Host.services();
        JSONObject turn = Host.answered();
        assertEquals("یادداشت صوتی 2 ثانیه‌ای", turn.getString("text"));
        assertEquals("شنیدم، 4 واژه: یادداشت صوتی 2 ثانیه‌ای", turn.getString("reply"));
        // The reply is also posted as notification 5090, and its first action takes typed text.
        Host.until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5090) != null);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5090);
        assertEquals(turn.getString("reply"), notice.extras.getString(Notification.EXTRA_TEXT));

        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", "Dentist 9:30");
        // The typed reply travels through RemoteInput on that action, as a notification reply
        // would.
        RemoteInput.addResultsToIntent(notice.actions[0].getRemoteInputs(), answer, typed);
        notice.actions[0].actionIntent.send(app, 0, answer);
        Host.services();
        turn = Host.answered();
        // Each answered turn names the command that comes next: the typed turn offers apply, apply
        // offers undo, and undo reports that the change was reverted.
        assertEquals("apply", HatiStore.command(turn));
        tap(widget, "hati-apply");
        turn = Host.answered();
        assertEquals("undo", HatiStore.command(turn));
        assertTrue(turn.getString("reply").startsWith("ثبت تأیید شد؛ Dentist"));
        tap(widget, "hati-undo");
        assertEquals("تغییر برگردانده شد.", Host.answered().getString("reply"));
    }

    @Test public void suggestionIsAcceptedAndAStoppedTurnEnds() throws Exception {
        int widget = chatWidget();
        // A turn is begun in code and HatiService is started directly; the answer offers accept,
        // and accepting offers undo.
        HatiStore.begin(app, "suggest call 10:15", false);
        HatiService.start(app);
        Host.services();
        assertEquals("accept", HatiStore.command(Host.answered()));
        tap(widget, "hati-accept");
        Host.services();
        JSONObject accepted = Host.answered();
        assertEquals("ثبت شد: suggest call", accepted.getString("reply"));
        assertEquals("undo", HatiStore.command(accepted));

        // The turn is rewritten as waiting on a request that was never sent and already attempted,
        // so cancel has to stop it and give the stopped reply.
        WidgetState.patch(app, "account-1", "hati", new JSONObject(accepted.toString()).put("id", "turn-stop")
                .put("request_id", "never-sent-request").put("status", "waiting").put("attempted", true).put("text", "x"));
        tap(widget, "hati-cancel");
        Host.services();
        assertEquals("پاسخ متوقف شد. تغییرهای قبلی، اگر انجام شده باشند، در گفتگو قابل بررسی‌اند.", Host.answered().getString("reply"));
    }

    /** A widget refresh on another thread holds the widgets' lock and reads the turn meanwhile. */
    @Test public void aStopDuringAWidgetRefreshThatReadsTheTurnLocksNothingUp() throws Exception {
        // The turn is stored as waiting on a request that was never sent, so the stop below has a
        // turn to mark.
        WidgetState.patch(app, "account-1", "hati", new JSONObject().put("id", "turn-stop").put("owner", "account-1")
                .put("request_id", "never-sent-request").put("status", "waiting").put("attempted", true)
                .put("text", "x").put("created_at", System.currentTimeMillis()));
        CountDownLatch held = new CountDownLatch(1);
        Thread refresh = new Thread(() -> {
            // The refresh thread holds the widgets' class lock for half a second and reads the
            // turn while holding it.
            synchronized (NativeWidgets.class) {
                held.countDown();
                try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                HatiStore.get(app);
            }
        });
        Thread stop = new Thread(() -> {
            // The latch makes the stop start only once the lock is held, so both calls overlap.
            try { held.await(); HatiStore.requestStop(app, "turn-stop"); } catch (Exception ignored) {}
        });
        // Daemon threads let the test run end even if either thread hangs.
        for (Thread thread : new Thread[] { refresh, stop }) { thread.setDaemon(true); thread.start(); }
        // The joins give ten seconds and one second; a thread still alive after them means the two
        // calls are waiting on each other.
        stop.join(10_000);
        refresh.join(1_000);
        assertFalse("the stop and the refresh wait on each other", stop.isAlive() || refresh.isAlive());
        // The stop still has to be recorded once both threads finish.
        assertEquals("stopping", HatiStore.get(app).getString("status"));
    }

    @Test public void chosenLanguageRetriesAnUncertainTurnAndOtherOwnersAreIgnored() throws Exception {
        // 80,000 bytes are 5 seconds at 16,000 bytes per second, so the English retry reads as a
        // 5-second voice note.
        JSONObject recording = new JSONObject().put("id", "rec_1700000000005_abcdef").put("owner", "account-1")
                .put("purpose", "widget-chat").put("status", "saved").put("duration_ms", 5000).put("widget_turn", "turn-lang");
        RecordStore.save(app, recording);
        Files.write(RecordStore.audio(app, recording.getString("id")).toPath(), new byte[80_000]);
        WidgetState.patch(app, "account-1", "hati", new JSONObject().put("id", "turn-lang").put("owner", "account-1")
                .put("request_id", "request-lang").put("status", "review").put("failure_code", "LANGUAGE_UNCERTAIN")
                .put("recording_id", recording.getString("id")).put("text", "").put("captured_at", java.time.Instant.now().toString())
                .put("created_at", System.currentTimeMillis()));
        MainActivity activity = Host.launch().get();
        Host.Page page = new Host.Page(LocalServer.get(activity));
        // A language choice sent with another owner must leave the turn under review.
        page.post("native", new JSONObject().put("type", "widget-language").put("language", "en")
                .put("owner", "someone-else").put("id", "turn-lang"));
        assertEquals("review", HatiStore.get(app).getString("status"));
        // The same choice from the turn's owner stores the language on the recording and sends the
        // turn again.
        page.post("native", new JSONObject().put("type", "widget-language").put("language", "en")
                .put("owner", "account-1").put("id", "turn-lang"));
        Host.services();
        assertEquals("en", RecordStore.get(app, recording.getString("id")).getString("speech_language"));
        assertEquals("A voice note of 5 seconds", Host.answered().getString("text"));
        // Renamed, in error and not yet attempted, the turn is one the page's retry command must
        // send again until it is done.
        WidgetState.patch(app, "account-1", "hati", new JSONObject(HatiStore.get(app).toString()).put("id", "turn-page")
                .put("status", "error").put("attempted", false));
        page.post("native", new JSONObject().put("type", "widget-command").put("action", "retry").put("owner", "account-1").put("id", "turn-page"));
        Host.services();
        assertEquals("the page's retry sends the turn again", "done", Host.answered().getString("status"));
        page.close();
    }
}
