/*
 * Handles taps from home-screen widgets and notification actions. onReceive first requires the
 * intent's owner extra to equal the signed-in session id, otherwise it only opens the inbox; it
 * then dispatches on the intent action to widget paging, agenda and task changes, HatiStore turns,
 * recording pause or stop, or starting a new recording. Task and topic edits run on a background
 * thread under goAsync, write to OfflineStore and then signal OfflineSync; hati actions patch the
 * turn in HatiStore and start HatiService or RecordingService.
 */
package ir.teldelor.next;

import android.Manifest;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetActions extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String expected = intent.getStringExtra("owner");
        // An intent missing the owner, or created for another account, does nothing but open the
        // app on the inbox tab.
        if (expected == null || expected.isEmpty() || !expected.equals(SessionStore.id(appContext))) {
            open(appContext, "inbox", false);
            return;
        }
        if ("task-page".equals(intent.getAction())) {
            String widgetAction = intent.getStringExtra("task_command");
            int widget = intent.getIntExtra("widget", -1);
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(appContext).getAppWidgetInfo(widget);
            // The widget id must belong to a TasksWidget instance of this app; otherwise the
            // command is dropped.
            if (info == null || !info.provider.equals(new ComponentName(appContext, TasksWidget.class))) return;
            if ("agenda-open".equals(widgetAction)) {
                MeetingWidget.select(appContext, widget, intent.getStringExtra("id"));
            } else if ("agenda-back".equals(widgetAction)) {
                MeetingWidget.select(appContext, widget, "");
            } else if ("agenda-page".equals(widgetAction)) {
                MeetingWidget.page(appContext, widget, intent.getIntExtra("page", 0));
            } else if ("open-meeting".equals(widgetAction)) {
                String id = intent.getStringExtra("id");
                appContext.startActivity(new Intent(appContext, MainActivity.class)
                        .setData(Uri.parse(NativeApi.ORIGIN + "/?task="
                                + Uri.encode(id != null ? id : "")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else if ("agenda-check".equals(widgetAction) || "agenda-uncheck".equals(widgetAction)) {
                // agenda-check sets the topic status to discussed, agenda-uncheck sets it back to
                // open.
                topic(appContext, intent, expected, "agenda-check".equals(widgetAction)
                        ? "discussed" : "open");
            } else if ("page".equals(widgetAction)) {
                int page = intent.getIntExtra("page", -1);
                // Only pages 0 to 3 are accepted; a missing page extra gives -1 and is ignored.
                if (page >= 0 && page <= 3) NativeWidgets.taskPage(appContext, widget, page);
            } else if ("open".equals(widgetAction)) {
                open(appContext, "timeline", false);
            } else if ("complete".equals(widgetAction) || "uncomplete".equals(widgetAction)) {
                // The widget, its page and the task id go to TaskPages.hold, and a full widget
                // refresh is scheduled 6.3 seconds later while the save runs in the background.
                TaskPages.hold(widget, intent.getIntExtra("page", -1), intent.getStringExtra("id"));
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> NativeWidgets.refreshAll(appContext), 6_300L
                );
                complete(appContext, intent, expected, "complete".equals(widgetAction) ? 1 : 0);
            }
            return;
        }
        if ("task".equals(intent.getAction())) {
            String tag = intent.getStringExtra("notice_tag");
            // Only notices tagged with the phone: prefix are cancelled, using that tag with id
            // 201, before the task is marked done.
            if (tag != null && tag.startsWith("phone:")) {
                appContext.getSystemService(NotificationManager.class).cancel(tag, 201);
            }
            complete(appContext, intent, expected, 1);
            return;
        }
        if (intent.getAction() != null && intent.getAction().startsWith("hati-")) {
            hati(appContext, intent);
            return;
        }
        if ("pause".equals(intent.getAction()) || "stop".equals(intent.getAction())) {
            // Pause and stop reach RecordingService only while a recording is active, so these
            // taps never start the service when it is idle.
            if (!RecordingService.activeId.isEmpty()) {
                appContext.startService(new Intent(appContext, RecordingService.class)
                        .setAction(intent.getAction()));
            }
            return;
        }
        // A record tap is ignored while another recording is active.
        if (!"record".equals(intent.getAction()) || !RecordingService.activeId.isEmpty()) return;
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            open(appContext, "record", true);
            return;
        }
        // startForegroundService can throw a RuntimeException, for example when a foreground start
        // from the background is not allowed; the app is then opened on the record tab instead.
        try {
            appContext.startForegroundService(new Intent(appContext, RecordingService.class)
                    .putExtra("source", "widget")
                    .putExtra("purpose", "note")
                    .putExtra("auto_transfer", true)
                    .putExtra("language", WidgetState.language(appContext)));
        } catch (RuntimeException ignored) {
            open(appContext, "record", true);
        }
    }

    private void topic(Context context, Intent intent, String owner, String status) {
        // goAsync keeps the broadcast alive until finish in the finally block, which runs on every
        // path, including the early return.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                String id = intent.getStringExtra("id");
                JSONObject row = OfflineStore.get(context).find(owner, id);
                // The owner is checked again against the current session, and only an undeleted
                // reminder row is changed.
                if (!owner.equals(SessionStore.id(context)) || row == null
                        || row.optInt("deleted") == 1 || !row.optString("kind").equals("reminder")) return;
                JSONArray topics = MeetingTopics.setStatus(row.getJSONObject("data"),
                        intent.getStringExtra("topic"), status);
                // Only agenda_items is written, holding the full topic list returned by
                // MeetingTopics.setStatus.
                OfflineStore.get(context).save(owner, "reminder", id,
                        new JSONObject().put("agenda_items", topics), false);
                OfflineSync.changed(context);
            } catch (Exception error) {
                Log.w("TeldelorWidgets", "Topic change failed", error);
            } finally {
                if (pending != null) pending.finish();
            }
        }, "widget-meeting-topic").start();
    }

    private void complete(Context context, Intent intent, String owner, int completed) {
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                String id = intent.getStringExtra("id");
                JSONObject row = OfflineStore.get(context).find(owner, id);
                if (!owner.equals(SessionStore.id(context)) || row == null
                        || row.optInt("deleted") == 1 || !row.optString("kind").equals("reminder")) return;
                OfflineStore.get(context).save(owner, "reminder", id,
                        new JSONObject().put("completed", completed), false);
                OfflineSync.changed(context);
            } catch (Exception error) {
                Log.w("TeldelorWidgets", "Task change failed", error);
            } finally {
                if (pending != null) pending.finish();
            }
        }, "widget-task").start();
    }

    private static void hati(Context context, Intent intent) {
        String action = intent.getAction().substring("hati-".length());
        String turnId = intent.getStringExtra("id");
        JSONObject turn = HatiStore.get(context);
        // Acts only on the current stored turn; a tap from an older turn's button is dropped.
        if (turnId == null || !turnId.equals(turn.optString("id"))) return;
        try {
            if (action.equals("cancel")) {
                HatiStore.requestStop(context, turnId);
                return;
            }
            if (action.equals("record")) {
                // Starting a new voice turn is refused while any recording runs, while the turn is
                // busy, or after an attempted turn ended in error.
                if (!RecordingService.activeId.isEmpty() || HatiStore.busy(turn)
                        || (turn.optBoolean("attempted") && turn.optString("status").equals("error"))) return;
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    open(context, "chat", true);
                    return;
                }
                // The new turn is created before recording starts and its id is passed as
                // widget_turn; auto_transfer is off here, unlike the note recording path.
                JSONObject started = HatiStore.begin(context, "", true);
                String accepted = started.getString("id");
                try {
                    context.startForegroundService(new Intent(context, RecordingService.class)
                            .putExtra("source", "widget")
                            .putExtra("purpose", "widget-chat")
                            .putExtra("widget_turn", accepted)
                            .putExtra("auto_transfer", false)
                            .putExtra("language", WidgetState.language(context)));
                } catch (RuntimeException startFailure) {
                    HatiStore.error(context, accepted,
                            L.t("برای شروع ضبط، هاتی را یک‌بار باز کن."));
                }
            } else if (action.equals("send") || action.equals("discard")) {
                // Send and discard apply only when this turn's recording is the active one with
                // purpose widget-chat; send maps to RecordingService's stop action.
                if (!turn.optString("recording_id").equals(RecordingService.activeId)
                        || !"widget-chat".equals(RecordingService.activePurpose)) return;
                context.startService(new Intent(context, RecordingService.class)
                        .setAction(action.equals("send") ? "stop" : "discard"));
            } else if (action.equals("retry")) {
                // By operator precedence this returns when the turn is recording, HatiService is
                // running, the conversation lock is held, or the turn is neither busy nor in
                // error; so retry only proceeds for a busy or failed turn with nothing running.
                if (turn.optString("status").equals("recording") || HatiService.running
                        || HatiConversation.lock.isLocked() || !HatiStore.busy(turn)
                        && !turn.optString("status").equals("error")) return;
                // A turn whose cancel was requested keeps its status, but the service is still
                // started.
                if (!turn.optBoolean("cancel_requested")) {
                    HatiStore.patch(context, turnId, "status", "queued", "error", "");
                }
                HatiService.start(context);
            } else if (action.equals("accept")) {
                // Accept starts a new turn and stores the old turn's proposal on it as
                // accept_reference.
                if (HatiStore.busy(turn) || !HatiStore.command(turn).equals("accept")) return;
                JSONObject started = HatiStore.begin(context, L.t("همین پیشنهاد را ثبت کن"), false);
                HatiStore.patch(context, started.getString("id"), "accept_reference",
                        turn.getJSONObject("proposal"));
                HatiService.start(context);
            } else if (action.equals("apply") || action.equals("undo")) {
                if (HatiStore.busy(turn) || !action.equals(HatiStore.command(turn))) return;
                JSONArray actions = turn.getJSONArray("actions");
                // Apply and undo need exactly one action; its id becomes operation_action and the
                // status becomes applying or undoing.
                if (actions.length() != 1) return;
                HatiStore.patch(context, turnId,
                        "operation", action,
                        "operation_action", actions.getJSONObject(0).getString("id"),
                        "status", action.equals("undo") ? "undoing" : "applying",
                        "error", "");
                HatiService.start(context);
            } else if (action.equals("reply")) {
                if (HatiStore.busy(turn) || !turn.optString("status").equals("done")) return;
                Bundle result = RemoteInput.getResultsFromIntent(intent);
                CharSequence draft = result == null ? null : result.getCharSequence("reply");
                // The reply must be non-blank after trimming and at most 8,000 characters before
                // trimming; it is stored trimmed as a new turn.
                if (draft == null || draft.toString().trim().isEmpty()
                        || draft.length() > 8_000) return;
                HatiStore.begin(context, draft.toString().trim(), false);
                HatiService.start(context);
            }
            // Reached only by branches that do not return early, including record after a failed
            // start.
            NativeWidgets.refreshChat(context);
        } catch (Exception error) {
            // turnId is non-null here because of the check above, so any exception marks that turn
            // failed with a message.
            if (!turnId.isEmpty()) {
                HatiStore.error(context, turnId,
                        L.t("درخواست کامل نشد؛ برای ادامه چت هاتی را باز کن."));
            }
        }
    }

    private static void open(Context context, String tab, boolean record) {
        // The record purpose is chat only when recording from the chat tab, and note in every
        // other case; a fresh random UUID as route_nonce makes each launch intent distinct even
        // for the same tab.
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra("tab", tab)
                .putExtra("native_start_record", record)
                .putExtra("native_record_purpose",
                        record && "chat".equals(tab)
                                ? "chat"
                                : "note")
                .putExtra("route_nonce", UUID.randomUUID().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
