/*
 * Builds the four-page task pager of a home-screen widget as RemoteViews, and keeps small
 * per-widget state that decides which page it scrolls to. bind attaches either an in-process
 * collection of pages (API 31 and up) or a TaskPagesService adapter. Both paths render each page
 * through page(), in an order where adapter position 0 is the page WidgetAgenda.initialPage picks.
 * hold pins a just-edited task to a page for HOLD_MS, and requestPage asks for a page on the next
 * bind. rendered records a key for what was drawn, so a later bind scrolls back to the start only
 * when the account, date or first page has changed.
 */
package ir.teldelor.next;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TaskPages {

    // How long a freshly written task stays pinned to its page.
    static final long HOLD_MS = 6000;
    /**
     * Key stored by the last rendered() for each widget id. bind compares it with the current key
     * to decide whether to reset the scroll to position 0.
     */
    private static final Map<Integer, String> defaults = new HashMap<>();
    /**
     * Page index asked for by requestPage. The next bind uses it, and rendered clears it.
     */
    private static final Map<Integer, Integer> requested = new HashMap<>();
    /**
     * Pinned task for each widget. Entries expire lazily in held(), not on a timer.
     */
    private static final Map<Integer, Hold> holds = new HashMap<>();

    static void requestPage(int widget, int page) {
        requested.put(widget, page);
    }

    /**
     * Ignores pages outside 0..3 and null or empty ids. A new hold replaces the widget's previous
     * one and restarts its HOLD_MS window.
     */
    static synchronized void hold(int widget, int page, String task) {
        if (page < 0 || page >= 4 || task == null || task.isEmpty()) return;
        holds.put(widget, new Hold(task, page));
    }

    /**
     * An expired hold is removed here on read, so it disappears the first time it is looked up
     * after its deadline. elapsedRealtime is unaffected by wall-clock changes.
     */
    private static synchronized Hold held(int widget) {
        Hold held = holds.get(widget);
        if (held != null && SystemClock.elapsedRealtime() > held.until) {
            holds.remove(widget);
            return null;
        }
        return held;
    }

    // Page and task of the live hold, or empty when there is none.
    static String holdStamp(int widget) {
        Hold held = held(widget);
        // For example, a hold of task "abc" on page 2 gives "2:abc".
        return held == null ? "" : held.page + ":" + held.task;
    }

    /**
     * Returns the held task id only for the page it was pinned to, so page() adds it to that page
     * alone. Every other page gets null.
     */
    static String keep(int widget, int page) {
        Hold held = held(widget);
        return held != null && held.page == page ? held.task : null;
    }

    /**
     * With the entry gone, the key comparison in bind fails. The next bind that has no held or
     * requested page then scrolls to position 0.
     */
    static void invalidate(int widget) {
        defaults.remove(widget);
    }

    // Account + today's date + the page shown first; when it changes the pager
    // scrolls back to the start.
    static String key(String owner, JSONObject cached, String today) {
        // items may be null here; initialPage receives it as it is.
        return owner + ":" + today + ":" + WidgetAgenda.initialPage(items(cached), today);
    }

    static void rendered(int widget, String owner, JSONObject cached, String today) {
        // Bounds the map: once it holds more than 256 widget ids it is emptied at once. Those
        // widgets then reset to position 0 on their next bind without a held or requested page.
        if (defaults.size() > 256) defaults.clear();
        defaults.put(widget, key(owner, cached, today));
        // A pending page request is consumed by the render that followed it.
        requested.remove(widget);
    }

    static JSONArray items(JSONObject cached) {
        // Returns null when the cached object has no "tasks" object, or that object has no "items"
        // array.
        JSONObject tasks = cached.optJSONObject("tasks");
        return tasks == null ? null : tasks.optJSONArray("items");
    }

    static void bind(Context context, RemoteViews views, int widget, int width, int height,
            WidgetTheme theme, String owner, JSONObject cached, String today) {
        // Template for every fill-in intent set in page(). The request code and data URI carry the
        // widget id and owner, so each widget and account gets its own PendingIntent rather than
        // sharing extras under FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the fill-in extras from
        // tap() be merged in.
        views.setPendingIntentTemplate(R.id.widget_pages, PendingIntent.getBroadcast(context, widget,
                new Intent(context, WidgetActions.class).setAction("task-page")
                        .setData(Uri.parse("teldelor-widget://tasks/" + widget + "/"
                                + Uri.encode(owner)))
                        .putExtra("owner", owner).putExtra("widget", widget),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // API 31 and up builds the pages in process; older releases go through TaskPagesService.
        if (Build.VERSION.SDK_INT >= 31) {
            RemoteViews.RemoteCollectionItems.Builder pages =
                    new RemoteViews.RemoteCollectionItems.Builder()
                            .setHasStableIds(true).setViewTypeCount(1);
            RemoteViews meeting = MeetingWidget.view(context, widget, width, height, theme, owner);
            if (meeting != null) {
                // A meeting view replaces all four pages with a single item, id 100, which lies
                // outside the page ids 0..3. It also skips the hold and request handling below.
                pages.addItem(100, meeting);
                views.setRemoteAdapter(R.id.widget_pages, pages.build());
                views.setScrollPosition(R.id.widget_pages, 0);
                return;
            }
            int initial = WidgetAgenda.initialPage(items(cached), today);
            // Pages are added in rotated order with their page index as stable id, so adapter
            // position p shows page (initial + p) % 4. With initial 2, positions 0..3 show pages
            // 2, 3, 0, 1. position() inverts this mapping.
            for (int offset = 0; offset < 4; offset++) {
                int page = (initial + offset) % 4;
                pages.addItem(page, page(context, width, height, theme, owner, cached, today,
                        page, keep(widget, page)));
            }
            views.setRemoteAdapter(R.id.widget_pages, pages.build());
        } else {
            // The data URI makes the intent distinct for each widget, size and owner, so the
            // system does not reuse a factory built for another configuration. The extras carry
            // the same values to TaskPagesService.Pages.
            Intent service = new Intent(context, TaskPagesService.class).putExtra("widget", widget)
                    .putExtra("width", width).putExtra("height", height).putExtra("owner", owner);
            service.setData(Uri.parse("teldelor-widget://task-pages/" + widget + "/" + width
                    + "/" + height + "/" + Uri.encode(owner)));
            views.setRemoteAdapter(R.id.widget_pages, service);
            // Makes the service's factory reload through onDataSetChanged.
            AppWidgetManager.getInstance(context)
                    .notifyAppWidgetViewDataChanged(widget, R.id.widget_pages);
        }
        Hold held = held(widget);
        // A live hold takes precedence over a requested page.
        Integer target = held != null ? Integer.valueOf(held.page) : requested.get(widget);
        if (target != null) {
            // A held or requested page takes priority over the default position.
            views.setScrollPosition(R.id.widget_pages, position(cached, today, target));
            return;
        }
        // Scrolls to the first position only when the account, date or first page differ from the
        // last rendered key; otherwise no scroll position is set.
        if (!key(owner, cached, today).equals(defaults.get(widget))) {
            views.setScrollPosition(R.id.widget_pages, 0);
        }
    }

    static boolean isPast(JSONObject item) {
        // optString yields an empty string for a missing due_time and the text "null" for a JSON
        // null, so both count as having no time.
        String text = item.optString("due_time");
        if (text.isEmpty() || "null".equals(text)) return false;
        try {
            // A task without a time of day is never past.
            if (item.has("has_time") && item.optInt("has_time", 1) == 0) return false;
            // Keeps only the hour and minute, so "14:30:00" becomes "14:30". Text that does not
            // parse lands in the catch and counts as not past; a non-numeric has_time reads as 1,
            // so the task counts as timed.
            String clock = text.length() > 5 ? text.substring(0, 5) : text;
            // Compares against the current time in ReminderClock.zone(), not the device's default
            // zone.
            return LocalTime.parse(clock).isBefore(LocalTime.now(ReminderClock.zone()));
        } catch (Exception ignored) {
            return false;
        }
    }

    static int position(JSONObject cached, String today, int page) {
        // Adding 4 keeps the difference non-negative before the modulo. With initial page 2, page
        // 1 maps to (1 - 2 + 4) % 4 = 3.
        return (page - WidgetAgenda.initialPage(items(cached), today) + 4) % 4;
    }

    private static Intent tap(String command, String task, int page) {
        // Extras merged into the template from bind. page names the page the tap came from, or the
        // page to move to for "page" commands.
        return new Intent().putExtra("task_command", command).putExtra("id", task).putExtra("page", page);
    }

    static RemoteViews page(Context context, int side, int height, WidgetTheme theme,
            String owner, JSONObject cached, String today, int index) {
        // Renders a page with no held task.
        return page(context, side, height, theme, owner, cached, today, index, null);
    }

    static RemoteViews page(Context context, int side, int height, WidgetTheme theme,
            String owner, JSONObject cached, String today, int index, String held) {
        // index is a page index 0..3, as produced by the callers' modulo 4. The page name then
        // drives filtering, counts, titles and empty messages.
        String page = WidgetAgenda.PAGES[index];
        // Copied into a new list so a held task can be inserted at the front.
        List<JSONObject> selected = new ArrayList<>(
                WidgetAgenda.select(items(cached), page, today));
        // A held task is shown on this page even when the page's filter leaves it out.
        if (held != null) {
            boolean shown = false;
            // Matches by id, so a held task that is already selected is not added twice.
            for (JSONObject item : selected) if (held.equals(item.optString("id"))) shown = true;
            JSONArray all = items(cached);
            if (!shown && all != null) {
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.optJSONObject(i);
                    if (item != null && held.equals(item.optString("id"))) {
                        // Only the first item with that id is inserted. It goes to row 0 so it
                        // stays visible even when the page has more tasks than rows.
                        selected.add(0, item);
                        break;
                    }
                }
            }
        }
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.widget_task_page);
        L.direction(views, R.id.widget_task_page, R.id.widget_row_0, R.id.widget_row_1,
                R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5);
        JSONObject snapshot = cached.optJSONObject("tasks");
        // Server counts are used only when the snapshot's date equals today; a snapshot from
        // another date falls back to local counting.
        JSONObject authoritative = snapshot != null && today.equals(snapshot.optString("date"))
                ? snapshot.optJSONObject("counts") : null;
        int fallback = 0;
        for (JSONObject item : selected) {
            // Completed items are left out of the local count, except on the completed page.
            if (item.optInt("completed") != 1 || page.equals("completed")) fallback++;
        }
        // Taking the larger value keeps the count from dropping below what this page lists. A
        // server count of 3 against 5 counted locally gives 5.
        int count = authoritative == null ? fallback : Math.max(fallback, authoritative.optInt(page));
        // height is in dp and the minimum height takes pixels: 240 dp at density 2.75 becomes 660
        // px.
        views.setInt(R.id.widget_task_page, "setMinimumHeight",
                Math.round(height * context.getResources().getDisplayMetrics().density));
        if (Build.VERSION.SDK_INT >= 31) {
            views.setViewLayoutHeight(R.id.widget_task_page, height,
                    TypedValue.COMPLEX_UNIT_DIP);
        }
        String title = WidgetAgenda.title(page) + L.t("\u060c ") + WidgetArtwork.digits(count)
                + L.t(" \u06a9\u0627\u0631");
        if (page.equals("today")) {
            // Tasks completed today count toward today's total.
            int done = 0;
            // Counts completed tasks due today. With 2 done and a count of 3, the header shows 2
            // of 5.
            for (JSONObject item : WidgetAgenda.select(items(cached), "completed", today)) {
                if (today.equals(item.optString("due_date"))) done++;
            }
            views.setImageViewBitmap(R.id.widget_image, WidgetArtwork.todayHeader(
                    context, theme, Math.max(48, side - 112), done, count + done));
            title = L.t("\u0627\u0645\u0631\u0648\u0632\u060c ") + WidgetArtwork.digits(done)
                    + L.t(" \u0627\u0632 ") + WidgetArtwork.digits(count + done)
                    + L.t(" \u0627\u0646\u062c\u0627\u0645 \u0634\u062f\u0647");
        } else {
            views.setImageViewBitmap(R.id.widget_image, WidgetArtwork.label(
                    context, title, theme.fg, Math.max(48, side - 112), 48, 13, true, true));
        }
        views.setContentDescription(R.id.widget_image,
                L.t("\u06a9\u0627\u0631\u0647\u0627\u062a: ") + WidgetAgenda.title(page) + L.t("\u061b ") + count
                        + L.t(" \u06a9\u0627\u0631"));
        views.setOnClickFillInIntent(R.id.widget_image, tap("open", "", index));
        for (int direction = 0; direction < 2; direction++) {
            int button = direction == 0 ? R.id.widget_page_previous : R.id.widget_page_next;
            // Adding 3 modulo 4 steps one page back with wrap-around, so from page 0 the buttons
            // go to pages 3 and 1.
            int target = (index + (direction == 0 ? 3 : 1)) % 4;
            views.setImageViewBitmap(button,
                    WidgetArtwork.icon(64, theme.art, direction == 0 ? "up" : "down"));
            views.setContentDescription(button,
                    L.t("\u0646\u0645\u0627\u06cc\u0634 ") + WidgetAgenda.title(WidgetAgenda.PAGES[target]));
            views.setOnClickFillInIntent(button, tap("page", "", target));
        }
        int[] rows = {R.id.widget_row_0, R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5};
        int[] labels = {R.id.widget_label_0, R.id.widget_label_1, R.id.widget_label_2, R.id.widget_label_3, R.id.widget_label_4, R.id.widget_label_5};
        int[] checks = {R.id.widget_check_0, R.id.widget_check_1, R.id.widget_check_2, R.id.widget_check_3, R.id.widget_check_4, R.id.widget_check_5};
        int[] meta = {R.id.widget_meta_0, R.id.widget_meta_1, R.id.widget_meta_2, R.id.widget_meta_3, R.id.widget_meta_4, R.id.widget_meta_5};
        // Capacity is (height - 64) / 48 clamped to 1..6, so a height of 160 gives 2 rows.
        int capacity = Math.max(1, Math.min(6, (height - 64) / 48));
        boolean expanded = count > capacity;
        // When the count overflows, 88 is subtracted instead of 64. A height of 160 with a count
        // of 3 drops from 2 rows to (160 - 88) / 48 = 1, and the more line then reads 2.
        if (expanded) capacity = Math.max(1, Math.min(6, (height - 88) / 48));
        // count can exceed selected.size() when server counts are higher, so visible is capped by
        // the list too.
        int visible = Math.min(selected.size(), capacity);
        for (int row = 0; row < 6; row++) {
            views.setViewVisibility(rows[row], row < visible ? View.VISIBLE : View.GONE);
            if (row >= visible) continue;
            JSONObject item = selected.get(row);
            int agendaItems = MeetingTopics.count(item);
            // Agenda progress is appended only to items with agenda topics. The left-to-right mark
            // is added only when L.en() is true.
            String label = item.optString("title") + (agendaItems > 0 ? (L.en() ? "\u200e" : "") + L.t("\u060c ")
                    + WidgetArtwork.digits(MeetingTopics.discussed(item) + L.t(" \u0627\u0632 ") + agendaItems)
                    + L.t(" \u0645\u0648\u0636\u0648\u0639") : "");
            String detail = WidgetAgenda.metadata(item, true, today);
            boolean done = item.optInt("completed") == 1;
            views.setImageViewBitmap(labels[row], WidgetArtwork.label(context, label,
                    theme.fg, Math.max(48, side - 112), 48, 13, false, false));
            // Pending tasks are flagged overdue on the overdue page, and on the today page once
            // their time has passed. Done tasks never are.
            boolean overdueLabel = !done
                    && (page.equals("overdue") || (page.equals("today") && isPast(item)));
            views.setImageViewBitmap(meta[row], WidgetArtwork.taskMeta(context, theme, detail, overdueLabel));
            views.setContentDescription(labels[row], label + L.t("\u061b ") + detail);
            // Tapping a title sends agenda-open when the item has topics, otherwise open-meeting,
            // both with the task id.
            views.setOnClickFillInIntent(labels[row], tap(agendaItems > 0 ? "agenda-open" : "open-meeting", item.optString("id"), index));
            // Done tasks show the done mark; pending ones a circle or a check.
            views.setImageViewBitmap(checks[row], done
                    ? WidgetArtwork.done(64, theme)
                    : WidgetArtwork.icon(64, theme.fg, theme.pro ? "circle" : "check"));
            views.setContentDescription(checks[row],
                    (done ? L.t("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0646 \u0628\u0647 \u06a9\u0627\u0631\u0647\u0627\u06cc \u0627\u0646\u062c\u0627\u0645\u200c\u0646\u0634\u062f\u0647: ")
                            : L.t("\u0639\u0644\u0627\u0645\u062a \u0627\u0646\u062c\u0627\u0645\u200c\u0634\u062f\u0647: ")) + label);
            // The check toggles: done items send uncomplete and pending ones send complete, each
            // with the task id and this page.
            views.setOnClickFillInIntent(checks[row],
                    tap(done ? "uncomplete" : "complete", item.optString("id"), index));
        }
        views.setViewVisibility(R.id.widget_empty, selected.isEmpty() ? View.VISIBLE : View.GONE);
        if (selected.isEmpty()) {
            // With no owner, the signed-out message is used on every page. Pages other than today,
            // upcoming and overdue fall through to the last message.
            String message = L.t(owner.isEmpty()
                    ? "\u0641\u06a9\u0631\u0647\u0627\u062a \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646"
                    : page.equals("today") ? "\u0628\u0631\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u06a9\u0627\u0631\u06cc \u0628\u0627\u0642\u06cc \u0646\u0645\u0627\u0646\u062f\u0647."
                    : page.equals("upcoming") ? "\u06a9\u0627\u0631 \u067e\u06cc\u0634\u200c\u0631\u0648\u06cc\u06cc \u0646\u062f\u0627\u0631\u06cc."
                    : page.equals("overdue") ? "\u06a9\u0627\u0631 \u0639\u0642\u0628\u200c\u0627\u0641\u062a\u0627\u062f\u0647\u200c\u0627\u06cc \u0646\u062f\u0627\u0631\u06cc."
                    : "\u0647\u0646\u0648\u0632 \u06a9\u0627\u0631\u06cc \u062a\u06a9\u0645\u06cc\u0644 \u0646\u0634\u062f\u0647.");
            views.setImageViewBitmap(R.id.widget_empty, WidgetArtwork.emptyPage(context, theme, Math.max(100, side - 16), Math.max(48, height - 64), message));
            views.setContentDescription(R.id.widget_empty, message);
            views.setOnClickFillInIntent(R.id.widget_empty, tap("open", "", index));
        }
        // The more line needs both overflow and a side of at least 136. On narrower widgets the
        // extra tasks are simply not shown.
        views.setViewVisibility(R.id.widget_more, expanded && side >= 136 ? View.VISIBLE : View.GONE);
        if (expanded && side >= 136) {
            // Counts the tasks left out of the rows: a count of 5 with 3 visible gives 2.
            String more = WidgetArtwork.digits(count - visible) + L.t(" \u06a9\u0627\u0631 \u062f\u06cc\u06af\u0631");
            views.setImageViewBitmap(R.id.widget_more, WidgetArtwork.label(
                    context, more, theme.art, Math.max(100, side - 16), 24, 11, false, true));
            views.setContentDescription(R.id.widget_more,
                    more + L.t("\u061b \u0646\u0645\u0627\u06cc\u0634 \u0647\u0645\u0647\u0654 \u06a9\u0627\u0631\u0647\u0627"));
            views.setOnClickFillInIntent(R.id.widget_more, tap("open", "", index));
        }
        return views;
    }

    /**
     * until is fixed at construction, so a hold lasts HOLD_MS from the moment hold() was called.
     */
    private static final class Hold {
        final String task;
        final int page;
        final long until;

        Hold(String task, int page) {
            this.task = task;
            this.page = page;
            until = SystemClock.elapsedRealtime() + HOLD_MS;
        }
    }
}
