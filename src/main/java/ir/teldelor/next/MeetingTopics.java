/*
 * Reads a meeting's agenda topics from its JSON and derives counts, the open-topic summary, a
 * status change and the meeting's alert list. Topics may arrive as a JSON array or as a string
 * that holds one, and items handles both. The count methods prefer precomputed totals when the
 * meeting carries them.
 */
package ir.teldelor.next;

import java.time.DateTimeException;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MeetingTopics {
    static JSONArray items(JSONObject meeting) {
        JSONArray native_ = meeting.optJSONArray("agenda_items");
        // A real array is returned as it is. Otherwise the field is parsed as JSON text, and
        // missing or unparsable content gives an empty array.
        if (native_ != null) return native_;
        try { return new JSONArray(meeting.optString("agenda_items", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static int count(JSONObject meeting) {
        // A stored agenda_count wins even if it disagrees with the length of the item list.
        if (meeting.has("agenda_count")) return meeting.optInt("agenda_count");
        return items(meeting).length();
    }

    static int discussed(JSONObject meeting) {
        if (meeting.has("agenda_discussed")) return meeting.optInt("agenda_discussed");
        JSONArray rows = items(meeting); int result = 0;
        for (int i = 0; i < rows.length(); i++)
            if ("discussed".equals(rows.optJSONObject(i).optString("status"))) result++;
        return result;
    }

    static String pending(JSONObject meeting) {
        JSONArray rows = items(meeting); StringBuilder result = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i); if (item == null) continue;
            String status = item.optString("status", "open");
            // A topic is pending while it is open (the default when status is missing) or marked
            // for follow-up with no follow-up id yet. The texts of pending topics are joined with
            // an en dash.
            if (status.equals("open") || (status.equals("followup") && item.optString("followup_id").isEmpty())) {
                if (result.length() > 0) result.append(" \u2013 ");
                result.append(item.optString("text"));
            }
        }
        return result.toString();
    }

    static JSONArray setStatus(JSONObject meeting, String topicId, String status) throws JSONException {
        // Works on a copy made by serialising and reparsing, so the meeting's own agenda is not
        // changed. Every topic with a matching id is updated.
        JSONArray rows = new JSONArray(items(meeting).toString()); boolean found = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            if (topicId.equals(item.optString("id"))) { item.put("status", status); found = true; }
        }
        if (!found) throw new JSONException("Topic no longer exists");
        return rows;
    }

    /** The meeting's reminder alerts, plus an agenda-review alert at the
     *  meeting's end while topics are still open and unreviewed. */
    static JSONArray alerts(JSONObject meeting, long now) throws Exception {
        JSONArray output = ReminderClock.alerts(meeting, now);
        String date = meeting.optString("due_date"), time = meeting.optString("due_time");
        if (!pending(meeting).isEmpty() && meeting.optString("agenda_reviewed_at").isEmpty()
                && !date.isEmpty() && !time.isEmpty()) {
            try {
                // The review alert falls at the meeting's end: the start plus the duration in
                // minutes, which defaults to 30 and is at least 1. For example, a 10:00 start with
                // duration 45 gives 10:45.
                long due = LocalDateTime.parse(date + "T" + time).atZone(ReminderClock.zone()).toInstant().toEpochMilli()
                        + Math.max(1, meeting.optInt("duration", 30)) * 60_000L;
                // The alert is added only when the end is no more than 15 minutes past and less
                // than 30 days ahead. Its minutes field holds the negated duration.
                if (due >= now - 15 * 60_000L && due < now + 30L * 86_400_000L)
                    output.put(new JSONObject().put("at", due).put("date", date)
                            .put("minutes", -Math.max(1, meeting.optInt("duration", 30)))
                            .put("agenda_review", true));
            } catch (DateTimeException ignored) {}
        }
        return output;
    }
}
