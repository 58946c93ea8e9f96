package ir.teldelor.next;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When reminders fall due: every date and time is read in Tehran's zone. A reminder's alerts are
 * its occurrences (one, or a series from recurrence_rule until end_date) less each remind_before
 * offset in minutes.
 */
final class ReminderClock {
    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    /** Alerts are planned this far ahead, and kept this long after their time. */
    static final long AHEAD = 30L * 86_400_000L, LATE = 15 * 60_000L;

    static ZoneId zone() { return TEHRAN; }

    static boolean hidden(JSONObject reminder) {
        return reminder.optBoolean("hidden") || reminder.optInt("hidden") == 1;
    }

    /** The reminder's time on that date, in epoch ms; -1 when it has no valid date or time. */
    static long due(JSONObject reminder, String date) {
        String time = reminder.optString("due_time");
        if (!time.matches("\\d\\d:\\d\\d(:\\d\\d)?")
                || reminder.has("has_time") && !reminder.isNull("has_time") && reminder.optInt("has_time", 1) == 0) return -1;
        try {
            return LocalDate.parse(date).atTime(LocalTime.parse(time)).atZone(TEHRAN).toInstant().toEpochMilli();
        } catch (DateTimeException invalid) {
            return -1;
        }
    }

    /** Minutes before each occurrence; none given means at the time itself. */
    static List<Integer> offsets(JSONObject reminder) {
        Object value = reminder.opt("remind_before");
        JSONArray items;
        // Missing, null or unreadable text reads as no offsets.
        try { items = value instanceof JSONArray ? (JSONArray) value : new JSONArray(String.valueOf(value)); }
        catch (Exception unreadable) { items = new JSONArray(); }
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try { offsets.add(Math.max(0, Integer.parseInt(items.optString(i).trim()))); }
            catch (NumberFormatException ignored) {}
        }
        if (offsets.isEmpty()) offsets.add(0);
        return offsets;
    }

    /** The next occurrence after date for a rule such as "daily" or "FREQ=WEEKLY;INTERVAL=2"; null for none. */
    static LocalDate next(String rule, LocalDate date) {
        String text = rule.toUpperCase(Locale.ROOT);
        int interval = 1;
        java.util.regex.Matcher step = java.util.regex.Pattern.compile("INTERVAL=(\\d+)").matcher(text);
        if (step.find()) interval = Math.max(1, Integer.parseInt(step.group(1)));
        if (text.contains("DAILY")) return date.plusDays(interval);
        if (text.contains("WEEKLY")) return date.plusWeeks(interval);
        if (text.contains("MONTHLY")) return date.plusMonths(interval);
        if (text.contains("YEARLY")) return date.plusYears(interval);
        return null;
    }

    /** The alerts from LATE ago to AHEAD on, in time order: {at, date, minutes}. */
    static JSONArray alerts(JSONObject reminder, long now) throws Exception {
        JSONArray output = new JSONArray();
        String rule = reminder.optString("recurrence_rule").replace("null", "").trim();
        LocalDate date, end;
        try {
            date = LocalDate.parse(reminder.optString("due_date"));
            String last = reminder.optString("end_date").replace("null", "");
            end = last.isEmpty() ? null : LocalDate.parse(last);
        } catch (DateTimeException undated) {
            return output;
        }
        List<Integer> offsets = offsets(reminder);
        // A series is walked from its first date; the bound keeps a long-running daily rule finite.
        for (int step = 0; date != null && step < 5000; step++) {
            if (end != null && date.isAfter(end)) break;
            long due = due(reminder, date.toString());
            if (due >= now + AHEAD + 86_400_000L) break;
            if (due >= 0) for (int minutes : offsets) {
                long at = due - minutes * 60_000L;
                if (at >= now - LATE && at < now + AHEAD)
                    output.put(new JSONObject().put("at", at).put("date", date.toString()).put("minutes", minutes));
            }
            date = rule.isEmpty() ? null : next(rule, date);
        }
        return output;
    }
}
