/*
 * Plans and posts two kinds of phone notifications: a morning digest once per day at MORNING, and
 * a check-in prompt that comes after a task's scheduled end. plan() turns one owner's task rows
 * into entries, which are JSON objects carrying type, owner, at (epoch ms) and key, and appends
 * them to out. It skips any key whose "fired:" flag is already set in prefs. deliver() later
 * rebuilds one entry's notification, rechecking the stored task, the time window and the daily
 * cap. The paths that show or drop a notice for good call fired(), so plan() will not offer that
 * key again. All day boundaries are computed in ReminderClock.zone().
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DayNotices {
    /**
     * Time of day for the morning digest, and also the earliest time of day a check-in may land.
     */
    static final LocalTime MORNING = LocalTime.of(8, 0);
    /** Overdue tasks older than this many days are left out of the morning digest. */
    static final int OVERDUE_LOOKBACK_DAYS = 14;

    /** Replaces ASCII digits with Persian digits unless the UI is in English. */
    static String fa(String s) {
        if (L.en()) {
            return s;
        }
        StringBuilder o = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                // Digits are shifted by their offset from '0' onto the consecutive Persian digit
                // block, so '7' becomes the seventh character after '۰'; all other characters pass
                // through unchanged.
                c = (char) ('۰' + (c - '0'));
            }
            o.append(c);
        }
        return o.toString();
    }
    // A check-in prompt that would land after this time is not shown.
    static final LocalTime QUIET_START = LocalTime.of(22, 30);
    /**
     * Minutes added after the task's end before the check-in appears.
     */
    static final int CHECKIN_DELAY_MIN = 10;
    /**
     * Check-ins allowed per task date, counted in prefs under "checkins:<date>" by deliver().
     */
    static final int CHECKIN_DAILY_CAP = 3;

    /**
     * Builds the morning digest (title and body) from today's (time, title)
     * lines and the number of recent actionable overdue tasks. Overdue tasks
     * are a single signal line, not a list. Null when nothing would be shown.
     */
    static String[] morning(List<String[]> todayLines, int overdueActionable) {
        List<String> body = new ArrayList<>();
        // At most three lines are listed and the rest are summarised; for example, five lines give
        // three entries plus a "+2" line.
        int shown = Math.min(3, todayLines.size());
        for (int i = 0; i < shown; i++) {
            String time = todayLines.get(i)[0];
            String title = todayLines.get(i)[1];
            // A null or empty time shows the all-day label; titles are cut to their first 60
            // characters.
            String t = time == null || time.isEmpty() ? L.t("تمام روز") : fa(time);
            body.add(t + " — " + (title.length() > 60 ? title.substring(0, 60) : title));
        }
        if (todayLines.size() > shown) {
            body.add(fa("+" + (todayLines.size() - shown)) + L.t(" کار دیگر"));
        }
        if (overdueActionable > 0) {
            body.add(fa(String.valueOf(overdueActionable)) + L.t(" کار از روزهای قبل منتظر تصمیم توست"));
        }
        // Null only when there are no today lines and overdueActionable is zero or negative.
        if (body.isEmpty()) {
            return null;
        }
        // With nothing due today but some overdue work, a generic title is used; otherwise the
        // count covers all today lines, not just the three shown.
        String title = todayLines.isEmpty()
                ? L.t("مرور صبح با هاتی")
                : L.t("امروزت: ") + fa(String.valueOf(todayLines.size())) + L.t(" کار");
        return new String[]{title, String.join("\n", body)};
    }

    /**
     * Returns the next MORNING strictly after nowMs: at 07:59 it is today's 08:00, while at
     * exactly 08:00 it is tomorrow's.
     */
    static long nextMorning(long nowMs) {
        ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(ReminderClock.zone());
        ZonedDateTime target = now.toLocalDate().atTime(MORNING).atZone(ReminderClock.zone());
        if (!now.isBefore(target)) {
            target = target.plusDays(1);
        }
        return target.toInstant().toEpochMilli();
    }

    /**
     * ISO yyyy-MM-dd date in ReminderClock.zone(); it is used in keys and compared as text with
     * due_date strings.
     */
    static String tehranDate(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ReminderClock.zone()).toLocalDate().toString();
    }

    /** When to prompt for a task after it ends; -1 when it cannot be prompted
     *  (crosses midnight, lands before morning or inside quiet hours). */
    static long checkinAt(String date, String dueTime, int durationMinutes) {
        try {
            // Only a two-digit HH:MM time is accepted, so "9:00" or an empty due_time gives -1.
            if (date == null || dueTime == null || !dueTime.matches("\\d\\d:\\d\\d")) {
                return -1;
            }
            // A non-positive duration becomes 30 and anything over 720 is capped. Example: start
            // 21:00 with 60 minutes gives 22:10, which is kept; with 90 minutes it gives 22:40,
            // which is after QUIET_START, so -1. Exactly 22:30 passes because isAfter is strict.
            int duration = durationMinutes > 0 ? Math.min(durationMinutes, 720) : 30;
            ZonedDateTime start = LocalDate.parse(date).atTime(LocalTime.parse(dueTime))
                    .atZone(ReminderClock.zone());
            ZonedDateTime at = start.plusMinutes(duration + CHECKIN_DELAY_MIN);
            if (!at.toLocalDate().equals(start.toLocalDate())
                    || at.toLocalTime().isBefore(MORNING)
                    || at.toLocalTime().isAfter(QUIET_START)) {
                return -1;
            }
            return at.toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** True when the task was created at or after its start time; such a task
     *  is not prompted for. Unparseable timestamps return false, so the
     *  prompt is still offered. */
    static boolean loggedAfterStart(String createdAt, String date, String startTime) {
        try {
            // A null startTime makes matches throw, which the catch turns into false.
            if (createdAt == null || createdAt.isEmpty() || !startTime.matches("\\d\\d:\\d\\d")) {
                return false;
            }
            // Accepts a 'Z' suffix, a numeric offset with or without a colon,
            // or no offset at all (read as UTC).
            String text = createdAt.trim();
            // collapse a space separator to 'T'; an offset like "+0330" is
            // rewritten to the "+03:30" form OffsetDateTime requires
            text = text.replace(' ', 'T');
            // The colon is inserted only when the offset has none, because the replace pattern
            // needs four unbroken digits at the end; text without an offset is parsed as a local
            // date-time and treated as UTC.
            Instant created = text.matches(".*([zZ]|[+-]\\d\\d:?\\d\\d)$")
                    ? OffsetDateTime.parse(text.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant()
                    : LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            ZonedDateTime start = LocalDate.parse(date)
                    .atTime(LocalTime.parse(startTime)).atZone(ReminderClock.zone());
            // A task created exactly at its start time counts as logged after start.
            return !created.isBefore(start.toInstant());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Only open, non-recurring tasks without checklist items that did not
     *  come from Google Calendar qualify for a check-in. */
    static boolean checkinEligible(String recurrenceRule, String createdBy, int checklistCount, boolean completed) {
        // The literal text "null" is treated as no rule, because the callers read recurrence_rule
        // with optString.
        return !completed
                && (recurrenceRule == null || recurrenceRule.isEmpty() || "null".equals(recurrenceRule))
                && !"google_calendar".equals(createdBy)
                && checklistCount == 0;
    }

    static void plan(Context context, String owner, JSONArray tasks, long now, SharedPreferences prefs, List<JSONObject> out) throws JSONException {
        long morning = nextMorning(now);
        // One digest key per owner per calendar day of the next morning, hashed by
        // WidgetRenderPolicy.digest.
        String morningKey = WidgetRenderPolicy.digest(owner + ":morning:" + tehranDate(morning));
        if (!prefs.getBoolean("fired:" + morningKey, false)) {
            out.add(new JSONObject().put("type", "morning").put("owner", owner)
                    .put("at", morning).put("key", morningKey));
        }
        String today = tehranDate(now);
        // Only tasks due today or tomorrow are considered for a check-in.
        String tomorrow = LocalDate.parse(today).plusDays(1).toString();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject row = tasks.getJSONObject(i);
            JSONObject task = row.getJSONObject("data");
            String date = task.optString("due_date");
            if (!date.equals(today) && !date.equals(tomorrow)) {
                continue;
            }
            if (!checkinEligible(task.optString("recurrence_rule"), task.optString("created_by"),
                    MeetingTopics.items(task).length(), task.optInt("completed") == 1)) {
                continue;
            }
            if (loggedAfterStart(task.optString("created_at"), date, task.optString("due_time"))) {
                continue;
            }
            // A missing duration defaults to 30 minutes here, matching the default inside
            // checkinAt.
            long at = checkinAt(date, task.optString("due_time"), task.optInt("duration", 30));
            // Prompts more than 15 minutes in the past are dropped, and slightly late ones are
            // kept. With now at 14:00, a check-in at 13:50 stays and one at 13:40 is skipped.
            if (at < 0 || at < now - 15 * 60_000) {
                continue;
            }
            // The key includes the date and time, so moving the task produces a new key and a
            // fresh prompt.
            String key = WidgetRenderPolicy.digest(owner + ":checkin:" + row.getString("local_id") + ":" + date + ":" + task.optString("due_time"));
            if (prefs.getBoolean("fired:" + key, false)) {
                continue;
            }
            // date and time are stored so that deliver() can detect a task that was moved after
            // planning.
            out.add(new JSONObject().put("type", "checkin").put("owner", owner)
                    .put("id", row.getString("local_id")).put("at", at).put("key", key)
                    .put("date", date).put("time", task.optString("due_time")));
        }
    }

    /**
     * Shows the notification for one planned entry. Morning entries are rebuilt from current local
     * data, and check-ins are revalidated against the stored task first.
     */
    static void deliver(Context context, JSONObject entry, SharedPreferences prefs) throws Exception {
        String owner = entry.getString("owner");
        String key = entry.getString("key");
        String tag = "phone:" + key;
        Notification.Builder notice;
        if ("morning".equals(entry.optString("type"))) {
            // Skip when more than 3 hours away from the planned time.
            if (Math.abs(System.currentTimeMillis() - entry.getLong("at")) > 3 * 60 * 60_000) {
                // Outside the window the entry is not marked fired and stays in "scheduled".
                return;
            }
            // Today's and overdue items are selected by WidgetAgenda; recurring
            // and Google Calendar tasks are left out of the overdue count.
            String tehran = tehranDate(entry.getLong("at"));
            // ISO dates compare correctly as text, so an overdue task dated exactly
            // OVERDUE_LOOKBACK_DAYS back is still counted, because the test is >=.
            String overdueFrom = LocalDate.parse(tehran).minusDays(OVERDUE_LOOKBACK_DAYS).toString();
            JSONArray rows = OfflineStore.get(context).list(owner, "reminder", false);
            JSONArray plain = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                plain.put(rows.getJSONObject(i).getJSONObject("data"));
            }
            List<String[]> today = new ArrayList<>();
            for (JSONObject item : WidgetAgenda.select(plain, "today", tehran)) {
                // A due_time read as "null" becomes empty and is shown as all-day.
                today.add(new String[]{item.optString("due_time").replace("null", ""),
                        item.optString("title")});
            }
            // Empty times sort as "99", after every HH:MM value, so all-day items come last.
            today.sort((a, b) -> (a[0].isEmpty() ? "99" : a[0]).compareTo(b[0].isEmpty() ? "99" : b[0]));
            int overdue = 0;
            for (JSONObject item : WidgetAgenda.select(plain, "overdue", tehran)) {
                String date = item.optString("due_date");
                if (date.compareTo(overdueFrom) >= 0
                        && !"google_calendar".equals(item.optString("created_by"))
                        && item.optString("recurrence_rule").replace("null", "").isEmpty()) {
                    overdue++;
                }
            }
            String[] message = morning(today, overdue);
            if (message == null) {
                // With nothing to say, the digest is still marked fired so that it is not planned
                // again for that day.
                fired(prefs, key);
                return;
            }
            notice = builder(context, message[0], message[1], open(context, "/?tab=inbox", key));
        } else {
            JSONObject stored = OfflineStore.get(context).find(owner, entry.getString("id"));
            if (stored == null || stored.optInt("deleted") == 1) {
                // A task that was removed or marked deleted ends the entry for good.
                fired(prefs, key);
                return;
            }
            JSONObject task = stored.getJSONObject("data");
            // Re-verify the task at the moment of showing and drop the notice
            // if it was completed or moved.
            if (task.optInt("completed") == 1
                    || !task.optString("due_date").equals(entry.optString("date"))
                    || !task.optString("due_time").equals(entry.optString("time"))) {
                // These state checks run before the time-window check, so a completed or moved
                // task is retired even when the entry is stale.
                fired(prefs, key);
                return;
            }
            if (Math.abs(System.currentTimeMillis() - entry.getLong("at")) > 3 * 60 * 60_000) {
                return;
            }
            String day = entry.optString("date");
            String quotaKey = "checkins:" + day;
            // The cap is keyed by the task's date, not the delivery day; prompts over the cap are
            // marked fired and never shown.
            if (prefs.getInt(quotaKey, 0) >= CHECKIN_DAILY_CAP) {
                fired(prefs, key);
                return;
            }
            // The link uses the task's "id" when present and falls back to the local id.
            String serverId = task.optString("id", stored.getString("local_id"));
            // Title length is capped in the notification text.
            String shown = task.optString("title", "");
            if (shown.length() > 80) {
                shown = shown.substring(0, 80);
            }
            notice = builder(context,
                    L.t("«") + shown + L.t("» انجام شد؟"),
                    L.t("اگه انجام شد، «انجام شد» رو بزن؛ اگه نه، با هاتی جابه\u200cجاش کن."),
                    open(context, "/?task=" + Uri.encode(serverId), key));
            // The done broadcast targets WidgetActions with the local id and the same tag used in
            // notify below.
            Intent done = new Intent(context, WidgetActions.class).setAction("task")
                    .putExtra("owner", owner).putExtra("id", stored.getString("local_id"))
                    .putExtra("notice_tag", tag)
                    // a per-notice data URI keeps the PendingIntents distinct
                    .setData(Uri.parse("example-checkin://done/" + key));
            // The request code is key.hashCode(); the per-key data URI keeps intents separate even
            // when two hashes collide.
            notice.addAction(new Notification.Action.Builder(null, L.t("انجام شد"),
                    PendingIntent.getBroadcast(context, key.hashCode(), done,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            // The ":hati" suffix gives this action a request code that differs from the content
            // intent built from the same key.
            notice.addAction(new Notification.Action.Builder(null, L.t("جابه\u200cجا با هاتی"),
                    open(context, "/?reminder=" + Uri.encode(serverId), key + ":hati")).build());
            // The quota grows only when a check-in is actually about to be posted.
            prefs.edit().putInt(quotaKey, prefs.getInt(quotaKey, 0) + 1).apply();
        }
        // Tag "phone:"+key with id 201 gives each entry its own notification slot, and reposting
        // the same key replaces it.
        context.getSystemService(NotificationManager.class).notify(tag, 201, notice.build());
        fired(prefs, key);
    }

    /**
     * Sets the fired flag and removes the key from the "scheduled" JSON map in one edit; a missing
     * map reads as "{}".
     */
    private static void fired(SharedPreferences prefs, String key) throws JSONException {
        JSONObject scheduled = new JSONObject(prefs.getString("scheduled", "{}"));
        scheduled.remove(key);
        prefs.edit().putBoolean("fired:" + key, true).putString("scheduled", scheduled.toString()).apply();
    }

    /**
     * Opens MainActivity at NativeApi.ORIGIN plus the path. The key's hash as request code keeps
     * each notice's PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite another
     * notice's link.
     */
    private static PendingIntent open(Context context, String path, String key) {
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse(NativeApi.ORIGIN + path))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, key.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds a private, auto-cancelling notice on the "phone-reminders" channel after making sure
     * the channels exist.
     */
    private static Notification.Builder builder(Context context, String title, String text, PendingIntent intent) {
        Notices.channels(context);
        Notification.Builder notice = new Notification.Builder(context, "phone-reminders")
                .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(intent).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true);
        // If PhoneText.apply fails, it is ignored and the notice still goes out with the plain
        // title and text.
        try {
            PhoneText.apply(context, notice, title, text);
        } catch (RuntimeException e) {
        }
        return notice;
    }
}
