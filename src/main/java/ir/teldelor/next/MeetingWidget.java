/*
 * Draws a home-screen widget page that lists one chosen meeting's agenda topics, with paging and a
 * check button for each topic. The chosen meeting and current page are stored in WidgetState's
 * preferences under a key that combines the signed-in account id and the widget id. That way each
 * widget and account keep their own choice. select and page change these values and then refresh.
 * view reads them back, returns null when nothing usable is selected, and otherwise builds
 * RemoteViews whose taps carry fill-in intents naming a command, the meeting, the topic and a
 * page.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeetingWidget {
    static String key(Context ctx, int id) {
        // Because the account id is part of the key, switching accounts leaves the widget with no
        // selection rather than another account's meeting.
        return "meeting-widget:" + SessionStore.id(ctx) + ":" + id;
    }
    static void select(Context ctx, int id, String meetingId) {
        // Choosing a meeting always starts on its first page.
        WidgetState.preferences(ctx).edit().putString(key(ctx, id), meetingId)
            .putInt(key(ctx, id) + ":page", 0).apply();
        refresh(ctx, id);
    }
    static void page(Context ctx, int id, int page) {
        // A negative page is stored as 0. The upper bound is clamped later in view against the
        // current page count.
        WidgetState.preferences(ctx).edit().putInt(key(ctx, id) + ":page", Math.max(0, page)).apply();
        refresh(ctx, id);
    }
    static void refresh(Context ctx, int id) {
        // The widget is invalidated first, then refreshed through the TasksWidget provider for
        // this widget id only.
        NativeWidgets.invalidate(id);
        NativeWidgets.refresh(ctx, TasksWidget.class, new int[] { id });
    }

    static JSONObject row(Context ctx, int id, String user) {
        // Data is returned only for the currently signed-in account.
        if (!user.equals(SessionStore.id(ctx))) return null;
        String meetingId = WidgetState.preferences(ctx).getString(key(ctx, id), "");
        if (meetingId.isEmpty()) return null;
        try {
            JSONObject row = OfflineStore.get(ctx).find(user, meetingId);
            if (row == null || row.optInt("deleted") == 1) return null;
            JSONObject data = row.getJSONObject("data");
            // A meeting with no topics returns null, the same as a missing meeting or one whose
            // deleted flag is 1.
            return MeetingTopics.items(data).length() > 0 ? data : null;
        } catch (Exception ignored) { return null; }
    }
    static Intent tap(String command, String meetingId, String topicId, int page) {
        // These extras fill in the widget's click template. The page value matters only for paging
        // commands.
        return new Intent().putExtra("task_command", command).putExtra("id", meetingId)
            .putExtra("topic", topicId).putExtra("page", page);
    }

    static RemoteViews view(Context ctx, int id, int width, int height, WidgetTheme theme, String user) {
        JSONObject meeting = row(ctx, id, user);
        if (meeting == null) return null;
        String meetingId = meeting.optString("id");
        JSONArray items = MeetingTopics.items(meeting);
        // Each topic row takes 48 dp after a 64 dp header, clamped to between 1 and 6 rows. For
        // example, a height of 250 gives (250 - 64) / 48 = 3 rows.
        int rows = Math.max(1, Math.min(6, (height - 64) / 48));
        // Ceiling division: 7 topics over 3 rows make 3 pages, and an empty list still counts as
        // one page.
        int pages = Math.max(1, (items.length() + rows - 1) / rows);
        // A stored page beyond the last page is pulled back to it, which happens when topics are
        // removed or the widget shrinks.
        int page = Math.min(pages - 1, WidgetState.preferences(ctx).getInt(key(ctx, id) + ":page", 0));
        RemoteViews root = new RemoteViews(ctx.getPackageName(), R.layout.widget_task_page);
        L.direction(root, R.id.widget_task_page, R.id.widget_row_0, R.id.widget_row_1, R.id.widget_row_2,
            R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5);
        // The height is given in dp, and multiplying by density turns it into pixels for
        // setMinimumHeight.
        root.setInt(R.id.widget_task_page, "setMinimumHeight",
            Math.round(height * ctx.getResources().getDisplayMetrics().density));
        // setViewLayoutHeight exists only from Android 12, so older versions rely on the minimum
        // height alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            root.setViewLayoutHeight(R.id.widget_task_page, height, TypedValue.COMPLEX_UNIT_DIP);
        // The title pairs the meeting title with the discussed count and the total topic count.
        // When L.en() is true, a left-to-right mark is added straight after the title.
        String title = meeting.optString("title") + (L.en() ? "\u200e" : "") + L.t("\u060c ") + MeetingTopics.discussed(meeting)
            + L.t(" \u0627\u0632 ") + items.length();
        root.setImageViewBitmap(R.id.widget_image, WidgetArtwork.label(ctx, WidgetArtwork.digits(title),
            theme.fg, Math.max(48, width - 112), 48, 13f, true, false));
        root.setContentDescription(R.id.widget_image, title
            + L.t("\u061b \u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0641\u0647\u0631\u0633\u062a \u06a9\u0627\u0631\u0647\u0627"));
        // Tapping the title sends agenda-back with no topic and page 0.
        root.setOnClickFillInIntent(R.id.widget_image, tap("agenda-back", meetingId, "", 0));
        for (int direction = 0; direction < 2; direction++) {
            int control = direction == 0 ? R.id.widget_page_previous : R.id.widget_page_next;
            root.setImageViewBitmap(control, WidgetArtwork.icon(64, theme.art,
                direction == 0 ? "up" : "down"));
            root.setContentDescription(control, L.t(direction == 0
                    ? "\u0645\u0648\u0636\u0648\u0639\u200c\u0647\u0627\u06cc \u0642\u0628\u0644\u06cc"
                    : "\u0645\u0648\u0636\u0648\u0639\u200c\u0647\u0627\u06cc \u0628\u0639\u062f\u06cc")
                + L.t("\u061b \u0635\u0641\u062d\u0647\u0654 ")
                + (page + 1) + L.t(" \u0627\u0632 ") + pages);
            // Paging wraps around, and adding pages - 1 steps back by one. For example, with 3
            // pages, page 0's previous control targets page 2 and its next control targets page 1.
            root.setOnClickFillInIntent(control, tap("agenda-page", meetingId, "",
                (page + (direction == 0 ? pages - 1 : 1)) % pages));
        }
        int[] rowIds = { R.id.widget_row_0, R.id.widget_row_1, R.id.widget_row_2,
            R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5 };
        int[] textIds = { R.id.widget_label_0, R.id.widget_label_1, R.id.widget_label_2,
            R.id.widget_label_3, R.id.widget_label_4, R.id.widget_label_5 };
        int[] buttonIds = { R.id.widget_check_0, R.id.widget_check_1, R.id.widget_check_2,
            R.id.widget_check_3, R.id.widget_check_4, R.id.widget_check_5 };
        int[] metaIds = { R.id.widget_meta_0, R.id.widget_meta_1, R.id.widget_meta_2,
            R.id.widget_meta_3, R.id.widget_meta_4, R.id.widget_meta_5 };
        for (int slot = 0; slot < rowIds.length; slot++) {
            // Slot n on a page shows item page * rows + n. Slots beyond the row count or past the
            // last item are hidden, so with 7 topics at 3 rows, page 2 shows only item 6.
            int index = page * rows + slot, visible = slot < rows && index < items.length() ? 1 : 0;
            root.setViewVisibility(rowIds[slot], visible != 0 ? View.VISIBLE : View.GONE);
            if (visible == 0) continue;
            JSONObject item = items.optJSONObject(index);
            String topic = item.optString("text"), status = item.optString("status"), topicId = item.optString("id");
            // Only "discussed" counts as checked. Followup, dismissed and any other status get the
            // unchecked icon, and unknown statuses get the last, default label.
            boolean discussed = status.equals("discussed");
            root.setImageViewBitmap(textIds[slot], WidgetArtwork.paragraph(ctx, topic, theme.fg,
                Math.max(48, width - 112), 48, 13f));
            root.setContentDescription(textIds[slot], topic
                + L.t("\u061b \u0628\u0627\u0632\u06a9\u0631\u062f\u0646 \u0646\u062a\u06cc\u062c\u0647 \u0648 \u067e\u06cc\u06af\u06cc\u0631\u06cc"));
            root.setOnClickFillInIntent(textIds[slot], tap("open-meeting", meetingId, topicId, 0));
            root.setImageViewBitmap(metaIds[slot], WidgetArtwork.taskMeta(ctx, theme,
                L.t(discussed ? "\u0645\u0637\u0631\u062d \u0634\u062f"
                    : status.equals("followup") ? "\u067e\u06cc\u06af\u06cc\u0631\u06cc"
                    : status.equals("dismissed") ? "\u0644\u0627\u0632\u0645 \u0646\u06cc\u0633\u062a"
                    : "\u0628\u0627\u0632")));
            root.setImageViewBitmap(buttonIds[slot], WidgetArtwork.icon(64, theme.art,
                discussed ? "checkmark" : "check"));
            root.setContentDescription(buttonIds[slot],
                L.t(discussed ? "\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u062a\u06cc\u06a9: "
                    : "\u0635\u062d\u0628\u062a \u0634\u062f: ") + topic);
            // The button toggles: a discussed topic sends agenda-uncheck, and any other status
            // sends agenda-check.
            root.setOnClickFillInIntent(buttonIds[slot], tap(discussed ? "agenda-uncheck"
                : "agenda-check", meetingId, topicId, 0));
        }
        // The empty and more views are always hidden here, because a meeting without topics
        // already made this method return null.
        root.setViewVisibility(R.id.widget_empty, View.GONE);
        root.setViewVisibility(R.id.widget_more, View.GONE);
        return root;
    }
}
