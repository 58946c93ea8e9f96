/*
 * Draws three kinds of home-screen widget (a chat bar, a task page and a quick voice recorder) as
 * RemoteViews and pushes them through AppWidgetManager. refresh builds a text key for each widget
 * id from the owner, language, size, font scale, theme colours and a per-kind summary of recording
 * or task state. It hashes that key and skips the id when the hash matches the last one stored.
 * Otherwise it inflates the layout, hands binding to chat, voice or tasks, and publishes the
 * result. While a widget-chat recording runs, the published chat views are cached so refreshWave
 * can clone them and swap in only the wave and timer images. The helpers build the tap targets:
 * activity launches into MainActivity and broadcasts to WidgetActions.
 */
package ir.teldelor.next;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWidgets {
    /**
     * Chat views last published by refresh while a widget-chat recording was active, keyed by
     * widget id. refreshWave clones this base frame instead of rebuilding the whole layout.
     */
    private static final Map<Integer, RemoteViews> recordingFrames = new HashMap<>();
    /**
     * Elapsed recording second of the last frame pushed for each id. Together with waveRevisions
     * it lets refreshWave skip pushing a frame identical to the previous one.
     */
    private static final Map<Integer, Long> lastFrameSeconds = new HashMap<>();
    /**
     * Second at which refresh drew the timer into the cached base frame. refreshWave compares
     * against it to decide whether the timer image and description need redrawing.
     */
    private static final Map<Integer, Long> timerSeconds = new HashMap<>();
    /**
     * Voice-meter revision of the last frame pushed for each id. It is 0 whenever the wave is
     * drawn still (reduced motion, paused or silenced).
     */
    private static final Map<Integer, Long> waveRevisions = new HashMap<>();
    /**
     * Digest of all render inputs from the last successful publish for each id; a matching digest
     * makes refresh skip that id.
     */
    private static final Map<Integer, String> rendered = new HashMap<>();

    /**
     * Animation is allowed only when PowerManager exists and reports the device as interactive; a
     * missing service counts as not interactive.
     */
    private static boolean motionAvailable(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return power != null && power.isInteractive();
    }

    /**
     * Drops every cached entry for the id, including TaskPages state, so the next refresh cannot
     * match an old digest and must rebuild from scratch.
     */
    static synchronized void invalidate(int id) {
        rendered.remove(id);
        recordingFrames.remove(id);
        timerSeconds.remove(id);
        waveRevisions.remove(id);
        lastFrameSeconds.remove(id);
        TaskPages.invalidate(id);
    }

    /**
     * Moves the task page by delta, then invalidates so that refresh redraws this id even if its
     * digest inputs look unchanged.
     */
    static synchronized void taskPage(Context context, int id, int delta) {
        TaskPages.requestPage(id, delta);
        invalidate(id);
        refresh(context, TasksWidget.class, new int[] { id });
    }

    /**
     * Each provider class's ids are looked up and refreshed separately, so one provider with no
     * placed widgets just passes an empty array.
     */
    static void refreshAll(Context context) {
        for (Class<?> type : new Class<?>[] { ChatWidget.class, TasksWidget.class, QuickWidget.class }) {
            refresh(context, type, AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, type)));
        }
        publishPreviews(context);
    }

    /**
     * Publishes widget-picker previews on API 35 and above, where setWidgetPreview exists. The
     * stamp combines language and every theme value used, so previews are redrawn only after one
     * of them changes.
     */
    static void publishPreviews(Context context) {
        if (Build.VERSION.SDK_INT < 35) return;
        try {
        WidgetTheme theme = new WidgetTheme(context);
        String stamp = "v2:" + L.en() + ":" + theme.pro + ":" + theme.light + ":"
                + theme.surface + ":" + theme.fg + ":" + theme.muted + ":" + theme.acc;
        SharedPreferences prefs = WidgetState.preferences(context);
        if (stamp.equals(prefs.getString("preview-stamp", ""))) return;
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews chatView = new RemoteViews(context.getPackageName(), R.layout.widget_chat_compact);
        surface(chatView, theme);
        L.direction(chatView, R.id.widget_root);
        // Converts 48 dp to pixels and pads the mic by a tenth of that. For example, at density
        // 2.625 this gives 126 px with a 12 px pad on each side.
        int previewDp = Math.round(48f * context.getResources().getDisplayMetrics().density);
        int micPad = previewDp / 10;
        chatView.setImageViewBitmap(R.id.widget_chat_mic, WidgetArtwork.hot(96, theme, "mic"));
        chatView.setViewPadding(R.id.widget_chat_mic, micPad, micPad, micPad, micPad);
        chatView.setImageViewBitmap(R.id.widget_image, WidgetArtwork.label(context,
                L.t("به هاتی بنویس…"), theme.muted, 240, 48, 13f, false, false));
            // The task preview uses sample data at 300 by 192 on page 0. It receives the same
            // pro/light background choice as surface, but applied to the page view.
            RemoteViews taskView = TaskPages.page(context, 300, 192, theme, "preview",
                sample(), LocalDate.now(ReminderClock.zone()).toString(), 0);
        taskView.setInt(R.id.widget_task_page, "setBackgroundResource", theme.pro
                ? (theme.light ? R.drawable.widget_surface_pro_light : R.drawable.widget_surface_pro)
                : (theme.light ? R.drawable.widget_surface_light : R.drawable.widget_surface));
            // Both previews are attempted before their results are combined, so a failed chat
            // preview does not stop the task preview from being sent.
            boolean chatOk = manager.setWidgetPreview(new ComponentName(context, ChatWidget.class),
                AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, chatView);
            boolean ok = manager.setWidgetPreview(new ComponentName(context, TasksWidget.class),
                AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, taskView) & chatOk;
            Log.i("TeldelorWidgets", "Picker previews published=" + ok);
        // The stamp is saved only when both previews succeeded, so a partial failure is retried on
        // the next call.
        if (ok) prefs.edit().putString("preview-stamp", stamp).apply();
        } catch (Exception e) {
            // Any failure is logged, including a JSONException from sample; because the stamp is
            // not stored, the next call tries again.
            Log.w("TeldelorWidgets", "Widget preview not published", e);
        }
    }

    /**
     * Builds three demo tasks for today's date in the reminder zone. Each row holds a title, a due
     * time and a completed flag that is parsed into an int. The items are nested under tasks
     * together with the date.
     */
    private static JSONObject sample() throws JSONException {
        String date = LocalDate.now(ReminderClock.zone()).toString();
        JSONArray items = new JSONArray();
        String[][] rows = L.en()
                ? new String[][] {
                    { "Call the doctor", "09:30", "1" },
                    { "Buy a birthday gift", "13:00", "0" },
                    { "Review the weekly report", "17:00", "0" } }
                : new String[][] {
                    { "تماس با دکتر", "09:30", "1" },
                    { "\u062e\u0631\u06cc\u062f \u0647\u062f\u06cc\u0647\u0654 \u062a\u0648\u0644\u062f", "13:00", "0" },
                    { "مرور گزارش هفته", "17:00", "0" } };
        for (int i = 0; i < rows.length; i++) items.put(new JSONObject()
                .put("id", "preview-" + i).put("title", rows[i][0])
                .put("due_date", date).put("due_time", rows[i][1])
                .put("completed", Integer.parseInt(rows[i][2])));
        return new JSONObject().put("tasks", new JSONObject().put("date", date).put("items", items));
    }

    static synchronized void refreshWave(Context context) {
        // Waveform frames are only drawn while a widget chat recording is active.
        if (!"widget-chat".equals(RecordingService.activePurpose)) return;
        // Skip while the screen is off.
        if (!motionAvailable(context)) return;
        // With no chat widgets placed there is nothing to animate, so the method returns before
        // building a theme.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ChatWidget.class));
        if (ids.length == 0) return;
        WidgetTheme theme = new WidgetTheme(context);
        // Frames are keyed to whole seconds; for example, 12,750 ms elapsed gives second 12.
        long second = RecordingService.elapsedMs / 1000;
        // Revision is pinned to 0 while the wave is still. Once the second also stops changing,
        // the skip check below suppresses repeated pushes of the same static frame.
        long revision = theme.reduce || RecordingService.paused || RecordingService.silenced
                ? 0 : WidgetVoiceMeter.revision();
        for (int id : ids) {
            RemoteViews recording = recordingFrames.get(id);
            // With no cached base frame, a full refresh builds and caches one; that refresh caches
            // it because the widget-chat purpose was already confirmed above.
            if (recording == null) {
                refresh(context, ChatWidget.class, new int[] { id });
                continue;
            }
            // Nothing visible has changed since the last push, so no update is sent.
            if (Objects.equals(lastFrameSeconds.get(id), second)
                    && Objects.equals(waveRevisions.get(id), revision)) continue;
            // Cloning keeps the cached base untouched, so every frame is applied to the same
            // starting views rather than stacking onto earlier frames.
            RemoteViews frame = recording.clone();
            frame.setImageViewBitmap(R.id.widget_chat_wave, WidgetVoiceMeter.frame(0, theme.art,
                    theme.reduce || RecordingService.paused || RecordingService.silenced));
            // The timer and its description only change once per elapsed second.
            if (!Objects.equals(timerSeconds.get(id), second)) {
                frame.setImageViewBitmap(R.id.widget_chat_timer, WidgetArtwork.label(context,
                        WidgetArtwork.timer(RecordingService.elapsedMs), theme.muted, 52, 48, 12f, false, true));
                frame.setContentDescription(R.id.widget_chat_recording,
                        L.t("در حال ضبط؛ ") + WidgetArtwork.timer(RecordingService.elapsedMs));
            }
            // A partial frame is pushed, then its second and revision are recorded; timerSeconds
            // is left as refresh set it.
            manager.updateAppWidget(id, frame);
            lastFrameSeconds.put(id, second);
            waveRevisions.put(id, revision);
        }
    }

    /**
     * Refreshes every placed chat widget; refresh's digest check still skips ids whose state is
     * unchanged.
     */
    static void refreshChat(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        refresh(context, ChatWidget.class, manager.getAppWidgetIds(new ComponentName(context, ChatWidget.class)));
    }

    /**
     * The chat tab goes through chatOpen with no recording and no listening; every other tab uses
     * the plain launcher below without voice start.
     */
    static PendingIntent open(Context context, int id, String tab) {
        if ("chat".equals(tab)) return chatOpen(context, id, false, false);
        return open(context, id, tab, false);
    }

    /**
     * The data URI differs per id, tab and voice flag, so each combination yields a separate
     * PendingIntent. FLAG_UPDATE_CURRENT then refreshes the extras, such as the time-based
     * route_nonce. The conversation entity is filled only for the chat tab, and the record purpose
     * is chat only when both startRecord and the chat tab hold; otherwise it is note.
     */
    private static PendingIntent open(Context context, int id, String tab, boolean startRecord) {
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse("teldelor-widget://open/" + id + "/" + tab
                        + (startRecord ? "/voice" : "")))
                .putExtra("tab", tab)
            .putExtra("entity", "chat".equals(tab) ? HatiStore.get(context).optString("conversation_id") : "")
            .putExtra("native_start_record", startRecord)
            .putExtra("native_record_purpose", startRecord && "chat".equals(tab)
                ? "chat" : "note")
            .putExtra("route_nonce", "widget-" + id + "-" + System.currentTimeMillis())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code hashes id, tab and voice flag; the URI already keeps these intents
        // distinct.
        return PendingIntent.getActivity(context, Objects.hash(id, tab, startRecord), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent chatOpen(Context context, int id, boolean startRecord, boolean listening) {
        // The current turn id goes into both the URI and the request code, so a new turn produces
        // a fresh PendingIntent rather than reusing one that carries an older widget_turn.
        String chatId = HatiStore.get(context).optString("id");
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse("teldelor-widget://chat-open/" + id + "/"
                        + startRecord + "/" + listening + "/" + chatId))
                .putExtra("tab", "chat")
                .putExtra("widget_chat", true)
                .putExtra("widget_focus", startRecord)
                .putExtra("widget_stop_send", listening)
                .putExtra("widget_owner", SessionStore.id(context))
                .putExtra("widget_turn", chatId)
                .putExtra("route_nonce", UUID.randomUUID().toString())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, Objects.hash(id, startRecord, listening, chatId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcasts to WidgetActions. The action name and the URI-encoded value are part of the data
     * URI, and the value is also passed as the id extra along with the session id captured when
     * the intent is built.
     */
    static PendingIntent action(Context context, int id, String action, String value) {
        Intent intent = new Intent(context, WidgetActions.class).setAction(action)
                .setData(Uri.parse("teldelor-widget://action/" + id + "/" + action + "/"
                        + Uri.encode(value)))
                .putExtra("id", value).putExtra("owner", SessionStore.id(context));
        // The request code is the hash of text such as hati-retry:7:abc, so different actions,
        // widgets and turn ids get separate pending intents.
        return PendingIntent.getBroadcast(context, (action + ":" + id + ":" + value).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void refresh(Context context, Class<?> provider, int[] ids) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        WidgetTheme theme = new WidgetTheme(context);
        String owner = SessionStore.id(context);
        JSONObject data = WidgetState.owned(context, owner);
        // Keeps the static caches bounded: past 256 digests every map is cleared together, and
        // each widget fully rebuilds on its next refresh.
        if (rendered.size() > 256) {
            rendered.clear();
            recordingFrames.clear();
            timerSeconds.clear();
            lastFrameSeconds.clear();
            waveRevisions.clear();
        }
        for (int id : ids) {
            try {
                Bundle options = manager.getAppWidgetOptions(id);
                boolean quick = provider == QuickWidget.class;
                boolean task = provider == TasksWidget.class;
                String today = LocalDate.now(ReminderClock.zone()).toString();
                List<SizeF> sizes = new ArrayList<>();
                boolean landscape = context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                // In landscape the max width and min height are read, and in portrait the min
                // width and max height. Missing options fall back to 280 wide and to 240 high for
                // tasks or 56 otherwise.
                int minW = options.getInt(landscape ? "appWidgetMaxWidth" : "appWidgetMinWidth", 280);
                int minH = options.getInt(landscape ? "appWidgetMinHeight" : "appWidgetMaxHeight",
                        task ? 240 : 56);
                float dp = context.getResources().getDisplayMetrics().density;
                float displayDp = context.getResources().getDisplayMetrics().widthPixels / dp;
                // Width is limited by the display width in dp with a floor of 180, and height has
                // a floor of 56. For example, a 320 dp widget on a 411.4 dp display gives 320.
                // Only this one size is ever added.
                sizes.add(new SizeF(Math.max(180, Math.min(minW, Math.round(displayDp))),
                        Math.max(56, minH)));

                // Any active recording counts here, whatever its purpose.
                boolean active = !RecordingService.activeId.isEmpty();
                // Summarises the state that changes each widget kind. Quick: recording, paused,
                // silenced, second and meter revision. Tasks: today, the tasks JSON and the
                // TaskPages hold stamp. Chat: the hati JSON, recording flag and purpose, plus
                // second and revision during a widget-chat recording. A change in any part changes
                // the digest.
                String hati = quick
                        ? active + ":" + RecordingService.paused + ":"
                            + RecordingService.silenced + ":" + (active
                                ? RecordingService.elapsedMs / 1000 : 0) + ":"
                            + (active && !theme.reduce && !RecordingService.paused
                                ? WidgetVoiceMeter.revision() : 0)
                        : task
                        ? today + ":" + data.optString("tasks") + ":" + TaskPages.holdStamp(id)
                        : data.optString("hati") + ":" + active + ":" + RecordingService.activePurpose
                            + (("widget-chat".equals(RecordingService.activePurpose)
                                ? (":" + (RecordingService.elapsedMs / 1000) + ":"
                                    + (theme.reduce || RecordingService.paused
                                        || RecordingService.silenced
                                        ? 0 : WidgetVoiceMeter.revision()))
                                : ""));
                String signature = WidgetRenderPolicy.digest(owner + ":" + L.en() + ":"
                        + sizes + ":" + context.getResources().getConfiguration().fontScale
                        + ":" + theme.surface + ":" + theme.fg + ":" + theme.muted + ":"
                        + theme.art + ":" + theme.reduce + ":" + hati);
                // An identical digest means the views on screen already match these inputs.
                if (signature.equals(rendered.get(id))) continue;

                Map<SizeF, RemoteViews> variants = new LinkedHashMap<>();
                for (SizeF requestedSize : sizes) {
                    // Clamps width to 112 for quick or 180 otherwise, up to 600, and height to 112
                    // for tasks or 56 otherwise, up to 600. For example, a chat size of 700 by 40
                    // becomes 600 by 56.
                    int width = Math.max(quick ? 112 : 180, Math.min(600,
                            Math.round(requestedSize.getWidth())));
                    int height = Math.max(task ? 112 : 56, Math.min(600,
                            Math.round(requestedSize.getHeight())));
                    int layout = task ? R.layout.widget_tasks
                            : quick ? R.layout.widget_entry : R.layout.widget_chat_compact;
                    RemoteViews views = new RemoteViews(context.getPackageName(), layout);
                    surface(views, theme);
                    // Layout direction is applied to the chat root only; the task and quick
                    // layouts are bound without it here.
                    if (!task && !quick) L.direction(views, R.id.widget_root);
                    if (task) {
                        tasks(context, views, id, width, height, theme, owner, data, today);
                    } else if (quick) {
                        voice(context, views, id, width, height, theme, active);
                    } else {
                        chat(context, views, id, width, height, theme, data.optJSONObject("hati"));
                    }
                    variants.put(requestedSize, views);
                }
                // Since sizes holds a single entry, the first variant is the only one and is
                // published directly as a single layout.
                RemoteViews published = variants.values().iterator().next();
                manager.updateAppWidget(id, published);
                // Chat views are cached for refreshWave only during a widget-chat recording;
                // otherwise every frame entry is removed so a stale recording frame cannot be
                // cloned later.
                if (provider == ChatWidget.class) {
                    if ("widget-chat".equals(RecordingService.activePurpose)) {
                        recordingFrames.put(id, published);
                        timerSeconds.put(id, RecordingService.elapsedMs / 1000);
                        lastFrameSeconds.put(id, RecordingService.elapsedMs / 1000);
                    } else {
                        recordingFrames.remove(id);
                        timerSeconds.remove(id);
                        lastFrameSeconds.remove(id);
                        waveRevisions.remove(id);
                    }
                }
                // The digest is stored only after a successful update, so a render that throws is
                // retried on the next refresh.
                rendered.put(id, signature);
                if (task) TaskPages.rendered(id, owner, data, today);
            } catch (Exception error) {
                Log.w("TeldelorWidgets", "Widget render failed: " + id, error);
            }
        }
    }

    /**
     * Picks the background drawable from the pro and light flags. On Android 12 and above it is
     * also tinted with the theme surface colour.
     */
    private static void surface(RemoteViews views, WidgetTheme theme) {
        views.setInt(R.id.widget_root, "setBackgroundResource", theme.pro
                ? (theme.light ? R.drawable.widget_surface_pro_light : R.drawable.widget_surface_pro)
                : (theme.light ? R.drawable.widget_surface_light : R.drawable.widget_surface));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(R.id.widget_root, "setBackgroundTintList", ColorStateList.valueOf(theme.surface));
        }
    }

    private static void chat(Context context, RemoteViews views,
                             int id, int w, int h, WidgetTheme theme, JSONObject hati) {
        if (hati == null) hati = new JSONObject();
        String turnId = hati.optString("id");
        String status = hati.optString("status");
        boolean recording = "recording".equals(status);
        // A turn counts as this widget's recording only if the status is recording, the service's
        // active id equals the turn's recording_id, and the purpose is widget-chat. Any other
        // active recording sets otherRecording.
        boolean recordingTurn = recording && !RecordingService.activeId.isEmpty()
                && RecordingService.activeId.equals(hati.optString("recording_id"))
                && "widget-chat".equals(RecordingService.activePurpose);
        boolean otherRecording = !RecordingService.activeId.isEmpty() && !recordingTurn;
        boolean busy = HatiStore.busy(hati);
        // While busy, commands are hidden unless the turn is queued.
        String activeCommand = busy && !status.equals("queued") ? "" : HatiStore.command(hati);
        String statusText = HatiStore.status(hati);
        String label;
        if (recording) {
            label = recordingTurn
                    ? L.t("توقف و ارسال – ") + WidgetArtwork.timer(RecordingService.elapsedMs)
                    : L.t("\u0622\u0645\u0627\u062f\u0647\u200c\u06a9\u0631\u062f\u0646 \u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646\u2026");
        } else if (busy) {
            // A busy turn shows its status text, unless its command is retry, in which case the
            // follow-up prompt is shown.
            label = activeCommand.equals("retry")
                    ? L.t("پیگیری درخواست") : statusText;
        } else if (activeCommand.equals("undo")) {
            label = L.t("ثبت تأیید شد – برگردان");
        } else if (activeCommand.equals("apply") || activeCommand.equals("accept")) {
            label = L.t("ثبت پیشنهاد");
        } else {
            label = L.t("به هاتی بنویس…");
        }
        if (otherRecording) {
            statusText = L.t("ضبط دیگری در جریان است؛ ابتدا ضبط فعلی را تمام کن.");
            label = statusText;
        }
        if (SessionStore.id(context).isEmpty()) {
            label = L.t("برای شروع، وارد فکرهات شو.");
            statusText = label;
        }
        // Retry is kept off the side button because the primary button takes that role.
        boolean hasCommand = !activeCommand.isEmpty() && !activeCommand.equals("retry") && !recording;
        boolean showProgress = busy && !recording && !theme.reduce;
        // The label pill shrinks for the side button and the progress spinner. For example, w 300
        // with both gives 300 - 56 - 48 - 26 = 170, with 48 as the floor.
        int pillW = Math.max(48, w - 56 - (recordingTurn || hasCommand ? 48 : 0) - (showProgress ? 26 : 0));
        // Outside recording, the command-based label chosen above is replaced by the status text
        // for busy, done, review or error, and by the prompt otherwise. When another recording
        // runs or no one is signed in, the status text set by those overrides is used.
        if (!otherRecording && !SessionStore.id(context).isEmpty()) {
            if (!recording) {
                label = busy || status.equals("done") || status.equals("review")
                        || status.equals("error") ? statusText : L.t("به هاتی بنویس…");
            }
        } else {
            label = statusText;
        }
        // The label is hidden while this widget is recording.
        views.setViewVisibility(R.id.widget_image, recordingTurn ? View.GONE : View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_image, WidgetArtwork.label(context, label,
                theme.muted, pillW, 48, 13f, false, false));
        // A turn under review opens the chat without focusing input; every other status asks
        // chatOpen to focus.
        boolean done = "review".equals(status);
        views.setContentDescription(R.id.widget_image, L.t(
                done ? "باز کردن هاتی" : "نوشتن به هاتی"));
        views.setOnClickPendingIntent(R.id.widget_image,
                chatOpen(context, id, !done, false));
        views.setOnClickPendingIntent(R.id.widget_chat_center,
                chatOpen(context, id, !done, false));
        views.setViewVisibility(R.id.widget_chat_recording, recordingTurn ? View.VISIBLE : View.GONE);
        views.setContentDescription(R.id.widget_chat_recording, L.t("در حال ضبط؛ ")
                + WidgetArtwork.timer(RecordingService.elapsedMs));
        views.setViewVisibility(R.id.widget_chat_progress,
                showProgress ? View.VISIBLE : View.GONE);
        if (recordingTurn) {
            views.setImageViewBitmap(R.id.widget_chat_wave,
                    WidgetVoiceMeter.frame(0, theme.art, theme.reduce
                            || RecordingService.paused || RecordingService.silenced));
            views.setImageViewBitmap(R.id.widget_chat_timer, WidgetArtwork.label(context,
                    WidgetArtwork.timer(RecordingService.elapsedMs),
                    theme.muted, 52, 48, 12f, false, true));
        }
        // Retry is offered when neither the service nor the conversation lock is working on the turn.
        boolean canRetry = busy && !recording && !HatiService.running
                && !HatiConversation.lock.isLocked();
        boolean canStop = HatiStore.canStop(hati) && !hati.optBoolean("cancel_requested");
        // Priority is send while recording this turn, then cancel, then retry (retryable, queued,
        // or an error after an attempt), and otherwise record. The chosen mode becomes the hati-
        // action name.
        String mode = recordingTurn ? "send"
                : canStop ? "cancel"
                : canRetry || status.equals("queued")
                || (status.equals("error") && hati.optBoolean("attempted")) ? "retry" : "record";
        // The primary button is disabled during another recording, and for a busy turn that can be
        // neither stopped nor retried.
        boolean primaryEnabled = !otherRecording && (recordingTurn || canStop
                || !busy || canRetry || status.equals("queued"));
        views.setBoolean(R.id.widget_chat_mic, "setEnabled", primaryEnabled);
        // A 5 dp pad, converted to pixels.
        int primaryPad = Math.round(5f * context.getResources().getDisplayMetrics().density);
        String primaryIcon = recordingTurn || canStop ? "stop"
                : mode.equals("retry") ? "retry" : "mic";
        views.setViewPadding(R.id.widget_chat_mic, primaryPad, primaryPad, primaryPad, primaryPad);
        // An enabled button gets the 96 px highlighted art; a disabled one gets a 64 px icon in
        // the muted colour.
        views.setImageViewBitmap(R.id.widget_chat_mic, primaryEnabled
                ? WidgetArtwork.hot(96, theme, primaryIcon)
                : WidgetArtwork.icon(64, theme.muted, primaryIcon));
        views.setContentDescription(R.id.widget_chat_mic, L.t(
                recordingTurn ? "توقف و ارسال به هاتی"
                        : canStop ? "توقف پاسخ هاتی"
                        : mode.equals("retry") ? "پیگیری درخواست هاتی"
                        : "ضبط پیام برای هاتی"));
        // Signed-out users are sent to the app instead of triggering an action.
        views.setOnClickPendingIntent(R.id.widget_chat_mic,
                SessionStore.id(context).isEmpty() ? open(context, id, "chat")
                        : recordingTurn ? chatOpen(context, id, false, true)
                        : action(context, id, "hati-" + mode, turnId));
        // The discard button appears only while this turn is recording; its broadcast carries the
        // turn id.
        views.setViewVisibility(R.id.widget_chat_cancel,
                recordingTurn ? View.VISIBLE : View.GONE);
        views.setImageViewBitmap(R.id.widget_chat_cancel,
                WidgetArtwork.icon(64, theme.art, "close"));
        views.setOnClickPendingIntent(R.id.widget_chat_cancel,
                action(context, id, "hati-discard", turnId));
        views.setViewVisibility(R.id.widget_chat_action,
                hasCommand ? View.VISIBLE : View.GONE);
            // apply and accept share the checkmark icon; other commands use an icon named after
            // the command.
            views.setImageViewBitmap(R.id.widget_chat_action, WidgetArtwork.icon(64, theme.art,
                activeCommand.equals("apply") || activeCommand.equals("accept")
                    ? "checkmark" : activeCommand));
        views.setContentDescription(R.id.widget_chat_action,
                activeCommand.equals("apply") || activeCommand.equals("accept")
                        ? L.t("تأیید و ثبت همین پیشنهاد")
                        : activeCommand.equals("undo")
                        ? L.t("برگردان تغییر تأییدشده")
                        : L.t("پیگیری درخواست هاتی"));
        // The click target is bound even while the button is hidden, with the action built from
        // whatever command is current.
        views.setOnClickPendingIntent(R.id.widget_chat_action,
                action(context, id, "hati-" + activeCommand, turnId));
    }

    /**
     * Idle, the quick widget shows a large mic that starts a recording. While any recording is
     * active, it shows state, timer, wave, pause and stop controls instead.
     */
    private static void voice(Context context, RemoteViews views,
                              int id, int w, int h, WidgetTheme theme, boolean recording) {
        views.setViewVisibility(R.id.widget_image, recording ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_recording, recording ? View.VISIBLE : View.GONE);
        if (!recording) {
            // The mic is half the smaller side, clamped to 24–96 dp. For example, 112 by 56 gives
            // 28 dp, which is 84 px at density 3.
            int box = Math.max(24, Math.min(96, Math.round(Math.min(w, h) * 0.50f)));
            int px = Math.round(box * context.getResources().getDisplayMetrics().density);
            views.setImageViewBitmap(R.id.widget_image,
                    WidgetArtwork.hot(px, theme, "mic"));
            views.setContentDescription(R.id.widget_image, L.t("شروع ضبط صدا"));
            views.setOnClickPendingIntent(R.id.widget_image, action(context, id, "record", ""));
            return;
        }
        boolean paused = RecordingService.paused;
        boolean suspended = RecordingService.silenced;
        // The silenced state takes precedence over the paused state in the spoken description.
        String state = L.t(suspended
                ? "\u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646 \u062f\u0631 \u0627\u062e\u062a\u06cc\u0627\u0631 \u0628\u0631\u0646\u0627\u0645\u0647\u0654 \u062f\u06cc\u06af\u0631"
                : paused ? "ضبط مکث شده" : "ضبط در جریان است");
        views.setContentDescription(R.id.widget_recording, state + L.t("؛ ")
                + WidgetArtwork.timer(RecordingService.elapsedMs));
        // Below 88 dp of height the timer is hidden, and below 96 dp the wave is hidden; both
        // images are still drawn.
        int timerH = h < 88 ? 0 : 20;
        views.setViewVisibility(R.id.widget_timer, timerH > 0 ? View.VISIBLE : View.GONE);
        views.setImageViewBitmap(R.id.widget_timer, WidgetArtwork.label(context,
                WidgetArtwork.timer(RecordingService.elapsedMs), theme.muted, 96, 20, 11f, false, true));
        views.setViewVisibility(R.id.widget_wave, h < 96 ? View.GONE : View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_wave, WidgetVoiceMeter.frame(0, theme.art,
                theme.reduce || paused || suspended));
        // The icon toggles between play and pause, but both states send the same pause action.
        views.setImageViewBitmap(R.id.widget_pause,
                WidgetArtwork.icon(64, theme.art, paused ? "play" : "pause"));
        views.setContentDescription(R.id.widget_pause,
                L.t(paused ? "\u0627\u062f\u0627\u0645\u0647\u0654 \u0636\u0628\u0637" : "مکث ضبط"));
        views.setOnClickPendingIntent(R.id.widget_pause, action(context, id, "pause", ""));
        views.setImageViewBitmap(R.id.widget_stop, WidgetArtwork.icon(64, theme.art, "stop"));
        views.setOnClickPendingIntent(R.id.widget_stop, action(context, id, "stop", ""));
    }

    /**
     * Task binding is delegated entirely to TaskPages with the clamped size and the owned data.
     */
    private static void tasks(Context context, RemoteViews views,
                              int id, int w, int h, WidgetTheme theme, String owner,
                              JSONObject data, String today) {
        TaskPages.bind(context, views, id, w, h, theme, owner, data, today);
    }

}
