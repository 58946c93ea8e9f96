package ir.teldelor.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reminder alarms of the signed-in owner. reconcile plans every alert of the open reminders
 * (with the morning digest and the check-ins of DayNotices) and keeps one phone-alarm broadcast per
 * planned entry; the "scheduled" map in prefs holds the entries by key, and "fired:<key>" marks
 * the ones already shown.
 */
final class PhoneReminders {
    static final String CHANNEL = "phone-reminders";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("phone-reminders", Context.MODE_PRIVATE);
    }

    /** The page's reminder-notifications setting, on unless turned off. */
    static boolean allowed(Context context) {
        return WidgetState.preferences(context).getBoolean("notifications", true);
    }

    /** Exact where the system lets the app, inexact otherwise. */
    static void schedule(Context context, long at, PendingIntent delivery) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms())
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, delivery);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, delivery);
    }

    private static PendingIntent alarm(Context context, String key, int flags) {
        return PendingIntent.getBroadcast(context, key.hashCode(), new Intent(context, PhoneReceiver.class)
                .setAction("phone-alarm").setData(Uri.parse("teldelor-phone://alarm/" + key)),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancel(Context context, String key) {
        PendingIntent pending = alarm(context, key, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            context.getSystemService(AlarmManager.class).cancel(pending);
            pending.cancel();
        }
    }

    /** Plans the owner's alerts again: new ones are scheduled, those no longer planned cancelled. */
    static synchronized void reconcile(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        JSONObject old = new JSONObject(prefs.getString("scheduled", "{}"));
        JSONObject planned = new JSONObject();
        String owner = SessionStore.id(context);
        if (!owner.isEmpty() && allowed(context)) {
            long now = System.currentTimeMillis();
            JSONArray rows = OfflineStore.get(context).list(owner, "reminder", false), open = new JSONArray();
            List<JSONObject> entries = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i), data = row.getJSONObject("data");
                if (data.optInt("completed") == 1 || ReminderClock.hidden(data)) continue;
                open.put(row);
                JSONArray alerts = MeetingTopics.alerts(data, now);
                for (int a = 0; a < alerts.length(); a++) {
                    JSONObject alert = alerts.getJSONObject(a);
                    String key = WidgetRenderPolicy.digest(owner + ":reminder:" + row.getString("local_id") + ":"
                            + alert.getLong("at") + ":" + alert.getInt("minutes") + ":" + alert.optBoolean("agenda_review"));
                    if (prefs.getBoolean("fired:" + key, false)) continue;
                    entries.add(alert.put("type", "reminder").put("owner", owner)
                            .put("id", row.getString("local_id")).put("key", key));
                }
            }
            DayNotices.plan(context, owner, open, now, prefs, entries);
            for (JSONObject entry : entries) planned.put(entry.getString("key"), entry);
        }
        for (Iterator<String> keys = old.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!planned.has(key)) cancel(context, key);
        }
        for (Iterator<String> keys = planned.keys(); keys.hasNext();) {
            String key = keys.next();
            schedule(context, planned.getJSONObject(key).getLong("at"), alarm(context, key, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        prefs.edit().putString("scheduled", planned.toString()).commit();
    }

    /** Cancels every planned alarm; reconcile plans them again. */
    static synchronized void resetAlarms(Context context) throws Exception {
        JSONObject old = new JSONObject(prefs(context).getString("scheduled", "{}"));
        for (Iterator<String> keys = old.keys(); keys.hasNext();) cancel(context, keys.next());
        prefs(context).edit().putString("scheduled", "{}").commit();
    }

    /** A phone-alarm broadcast: the planned entry under this key is shown if it still holds. */
    static synchronized void deliver(Context context, String key) throws Exception {
        SharedPreferences prefs = prefs(context);
        JSONObject scheduled = new JSONObject(prefs.getString("scheduled", "{}"));
        JSONObject entry = scheduled.optJSONObject(key);
        if (entry == null) return;
        String owner = entry.getString("owner");
        if (owner.equals(SessionStore.id(context)) && allowed(context)) {
            if (!"reminder".equals(entry.optString("type"))) {
                DayNotices.deliver(context, entry, prefs);
                return;
            }
            JSONObject row = OfflineStore.get(context).find(owner, entry.getString("id"));
            JSONObject data = row == null || row.optInt("deleted") == 1 ? null : row.getJSONObject("data");
            if (data != null && data.optInt("completed") != 1 && !ReminderClock.hidden(data)) {
                long at = entry.getLong("at");
                // Only a delivery on time rings; a late one, after a restart say, shows quietly.
                boolean ring = AlarmMode.atStart(System.currentTimeMillis(), at, 0, true, false);
                String body = entry.optBoolean("agenda_review")
                        ? L.t("موضوع‌ها: ") + MeetingTopics.pending(data) : data.optString("description");
                show(context, key, owner, entry.getString("id"), entry.optString("date"), data.optString("title"),
                        body, "/?reminder=" + Uri.encode(data.optString("id", entry.getString("id"))), ring, ring, at);
            }
        }
        scheduled.remove(key);
        prefs.edit().putBoolean("fired:" + key, true).putString("scheduled", scheduled.toString()).commit();
    }

    /**
     * Posts the reminder notice with Done and Snooze. With alarm mode on, a ringing alert goes on
     * the urgent channel and, where the system allows, full screen through AlarmActivity.
     */
    static void show(Context context, String key, String owner, String id, String date, String title,
            String body, String path, boolean ring, boolean fullScreen, long at) {
        if (title == null || title.trim().isEmpty()) title = L.t("یادآوری");
        boolean urgent = ring && AlarmMode.enabled(context);
        String channel = urgent ? AlarmMode.CHANNEL : CHANNEL;
        if (urgent) AlarmMode.channel(context);
        else Notices.channels(context);
        Intent source = new Intent().putExtra("key", key).putExtra("owner", owner).putExtra("id", id)
                .putExtra("date", date).putExtra("title", title).putExtra("at", at);
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!path.isEmpty()) open.setData(Uri.parse(NativeApi.ORIGIN + path));
        else open.setAction(Intent.ACTION_MAIN);
        Notification.Builder notice = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(body)
                .setWhen(at).setShowWhen(true).setAutoCancel(true).setOnlyAlertOnce(!ring)
                .setCategory(urgent ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(PendingIntent.getActivity(context, key.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notice.addAction(new Notification.Action.Builder(null, L.t("انجام شد"), action(context, "phone-done", source)).build());
        notice.addAction(new Notification.Action.Builder(null, L.t("۱۰ دقیقهٔ دیگه"), action(context, "phone-snooze", source)).build());
        if (urgent && fullScreen && AlarmMode.canGoFullScreen(context))
            notice.setFullScreenIntent(AlarmMode.screen(context, source), true);
        try {
            PhoneText.apply(context, notice, title, body);
        } catch (RuntimeException ignored) {}
        context.getSystemService(NotificationManager.class).notify("phone:" + key, 201, notice.build());
    }

    private static PendingIntent action(Context context, String action, Intent source) {
        String key = source.getStringExtra("key");
        return PendingIntent.getBroadcast(context, (action + ":" + key).hashCode(),
                new Intent(context, PhoneReceiver.class).setAction(action).putExtras(source)
                        .setData(Uri.parse("teldelor-phone://" + action + "/" + key)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void dismiss(Context context, String key) {
        if (key != null) context.getSystemService(NotificationManager.class).cancel("phone:" + key, 201);
    }

    /** Done stores the reminder completed, as a tick on the widget does. */
    static void done(Context context, Intent intent) throws Exception {
        dismiss(context, intent.getStringExtra("key"));
        String owner = intent.getStringExtra("owner"), id = intent.getStringExtra("id");
        if (owner == null || id == null || id.isEmpty() || !owner.equals(SessionStore.id(context))) return;
        JSONObject row = OfflineStore.get(context).find(owner, id);
        if (row == null || row.optInt("deleted") == 1 || !row.optString("kind").equals("reminder")) return;
        OfflineStore.get(context).save(owner, "reminder", id, new JSONObject().put("completed", 1), false);
        OfflineSync.changed(context);
    }

    /** Snooze shows the same notice again ten minutes on. */
    static void snooze(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        if (key == null) return;
        dismiss(context, key);
        Intent again = new Intent(context, PhoneReceiver.class).setAction("phone-snooze-fire")
                .putExtras(intent).setData(Uri.parse("teldelor-phone://snooze/" + key));
        schedule(context, System.currentTimeMillis() + AlarmMode.TEN_MINUTES, PendingIntent.getBroadcast(context,
                ("phone-snooze-fire:" + key).hashCode(), again, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    static void snoozed(Context context, Intent intent) throws Exception {
        String owner = intent.getStringExtra("owner"), id = intent.getStringExtra("id");
        if (owner == null || !owner.equals(SessionStore.id(context)) || !allowed(context)) return;
        if (id != null && !id.isEmpty()) {
            JSONObject row = OfflineStore.get(context).find(owner, id);
            if (row == null || row.optInt("deleted") == 1 || row.getJSONObject("data").optInt("completed") == 1) return;
        }
        show(context, intent.getStringExtra("key"), owner, id == null ? "" : id, intent.getStringExtra("date"),
                intent.getStringExtra("title"), "", id == null || id.isEmpty() ? "" : "/?reminder=" + Uri.encode(id),
                true, true, System.currentTimeMillis());
    }

    /** The page's test-notification: a notice now, as reminders will look on this phone. */
    static void test(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ReminderPermissions.offer(activity);
            return;
        }
        show(activity, "notification-test", SessionStore.id(activity), "", "", L.t("اعلان آزمایشی فکرهات"),
                L.t("یادآورها روی همین گوشی همین\u200cطور نشان داده می\u200cشوند."), "", true, false,
                System.currentTimeMillis());
    }
}
