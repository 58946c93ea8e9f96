/*
 * Drives the app's chat, tasks and quick-record home-screen widgets under Robolectric. Each test
 * creates a widget through the shadow AppWidgetManager, changes app state (sign-in, a stored chat
 * turn, offline reminders, the recording service, the chosen language) and reads the widget's
 * views back through their visibility and content descriptions. Taps are sent as the pending
 * broadcast the widget builds, and the main looper is then idled so the receiver runs before
 * anything is read. The tasks widget's list only fills when its RemoteViews are applied in a host
 * view, which the test reaches by reflecting into the shadow's per-widget record.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The chat, tasks and quick-record widgets, and the language they follow. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Application context from Host.app(), shared by every store, broadcast and shadow lookup in
     * the tests.
     */
    private Context app;
    /**
     * Shadow of the real AppWidgetManager; createWidget and getViewFor go through it, and record()
     * reads its private state.
     */
    private ShadowAppWidgetManager widgets;

    /**
     * Host.fresh() runs before the context and shadow are taken, so each test starts from a reset
     * Host; RECORD_AUDIO is granted up front because the chat and quick-record tests start
     * recordings.
     */
    @Before public void start() throws Exception {
        Host.fresh();
        app = Host.app();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Content descriptions are what the widgets expose as labels; a missing description gives null
     * rather than the text "null", and an id absent from root throws NullPointerException.
     */
    private static String said(View root, int id) {
        CharSequence text = root.findViewById(id).getContentDescription();
        return text == null ? null : text.toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }

    /** A tap on the widget: the broadcast its button holds goes to WidgetActions. */
    private void tap(int widget, String action, String value) throws Exception {
        // send() fires the same PendingIntent a click on the button would, and idling the main
        // looper lets the broadcast be delivered before Host.services() is called.
        NativeWidgets.action(app, widget, action, value).send();
        shadowOf(Looper.getMainLooper()).idle();
        Host.services();
    }

    /**
     * Arguments are key/value pairs laid over the fixed id, owner and request_id; turn("status",
     * "waiting", "text", "hello") stores status=waiting and text=hello. An odd count throws on the
     * missing value.
     */
    private void turn(Object... values) throws Exception {
        JSONObject state = new JSONObject().put("id", "turn-1").put("owner", "account-1").put("request_id", "request-1");
        for (int i = 0; i < values.length; i += 2) state.put((String) values[i], values[i + 1]);
        WidgetState.patch(app, "account-1", "hati", state);
        // The stored state is not redrawn by itself, so the chat widget is refreshed before the
        // next getViewFor.
        NativeWidgets.refreshChat(app);
    }

    // ---- chat widget ----

    @Test public void chatWidgetDrawsEachStateWithItsButtons() throws Exception {
        // Signed out, the mic is clicked on the view directly rather than through tap(), and the
        // click starts an activity whose "tab" extra is checked.
        int id = widgets.createWidget(ChatWidget.class, R.layout.widget_chat_compact);
        View view = widgets.getViewFor(id);
        view.findViewById(R.id.widget_chat_mic).performClick();
        assertEquals("signed out, the mic opens the app on chat", "chat", shadowOf((android.app.Application) app).getNextStartedActivity().getStringExtra("tab"));

        // After sign-in the widget must be refreshed before it shows the signed-in mic label.
        Host.signIn();
        NativeWidgets.refreshChat(app);
        assertEquals("ضبط پیام برای هاتی", said(widgets.getViewFor(id), R.id.widget_chat_mic));
        // Once recording, the recording indicator and the cancel button must both be visible and
        // the mic label changes.
        tap(id, "hati-record", "");
        view = widgets.getViewFor(id);
        assertTrue(shown(view, R.id.widget_chat_recording) && shown(view, R.id.widget_chat_cancel));
        assertEquals("توقف و ارسال به هاتی", said(view, R.id.widget_chat_mic));
        // The discard carries the id of the current HatiStore entry, so it names the recording
        // just started; afterwards that entry's reply holds the cancellation notice.
        tap(id, "hati-discard", HatiStore.get(app).getString("id"));
        view = widgets.getViewFor(id);
        assertFalse(shown(view, R.id.widget_chat_recording));
        assertEquals("ضبط لغو شد؛ چیزی ارسال نشد.", HatiStore.get(app).getString("reply"));

        // Each turn() moves the same stored turn on (waiting, then queued, then done), and the mic
        // label follows its status.
        turn("status", "waiting", "text", "hello");
        assertEquals("a reply on its way can be stopped", "توقف پاسخ هاتی", said(widgets.getViewFor(id), R.id.widget_chat_mic));
        turn("status", "queued", "error", "waiting for a connection");
        assertEquals("پیگیری درخواست هاتی", said(widgets.getViewFor(id), R.id.widget_chat_mic));
        // A done turn with one pending create_reminder action makes the action button visible with
        // its confirm label.
        turn("status", "done", "reply", "ok", "actions", new JSONArray().put(new JSONObject().put("id", "a1")
                .put("type", "create_reminder").put("status", "pending")));
        view = widgets.getViewFor(id);
        assertTrue(shown(view, R.id.widget_chat_action));
        assertEquals("تأیید و ثبت همین پیشنهاد", said(view, R.id.widget_chat_action));
    }

    // ---- tasks widget ----

    private Object record(int id) throws Exception {
        // Robolectric keeps each widget's record in the private widgetInfos map of
        // ShadowAppWidgetManager, keyed by widget id; if that field is named otherwise this throws
        // NoSuchFieldException.
        java.lang.reflect.Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        return ((java.util.Map<?, ?>) infos.get(widgets)).get(id);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found.
     */
    private Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The widget as a launcher shows it: its last views applied in a widget host, which collections need. */
    private View hosted(int id) throws Exception {
        // A new AppWidgetHostView is made on every call, so views returned earlier do not change
        // when the widget is redrawn; callers fetch them again after each step.
        return ((android.widget.RemoteViews) field(record(id), "lastRemoteViews")).apply(app, new android.appwidget.AppWidgetHostView(app));
    }

    /** The tasks widget, bound as a launcher binds it. */
    private int tasksWidget() throws Exception {
        // The record's info field is replaced with a fresh AppWidgetProviderInfo whose only field
        // set is provider, naming TasksWidget.
        int id = widgets.createWidget(TasksWidget.class, R.layout.widget_tasks);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(app, TasksWidget.class);
        java.lang.reflect.Field bound = record(id).getClass().getDeclaredField("info");
        bound.setAccessible(true);
        bound.set(record(id), info);
        return id;
    }

    /**
     * Saves a new reminder (null id) for account-1, due at 23:59 on the given date; more adds
     * extra fields as pairs, as in turn(), and the id returned by save is passed back.
     */
    private String task(String title, LocalDate date, Object... more) throws Exception {
        JSONObject changes = new JSONObject().put("title", title).put("due_date", date.toString()).put("due_time", "23:59");
        for (int i = 0; i < more.length; i += 2) changes.put((String) more[i], more[i + 1]);
        return OfflineStore.get(app).save("account-1", "reminder", null, changes, false);
    }

    /**
     * Builds the task-page broadcast by hand, with owner, widget, task_command, id and page
     * extras, so tests can target any task and page without going through the widget's views.
     */
    private Intent press(int widget, String command, String id, int page) {
        return new Intent(app, WidgetActions.class).setAction("task-page").putExtra("owner", "account-1")
                .putExtra("widget", widget).putExtra("task_command", command).putExtra("id", id).putExtra("page", page);
    }

    @Test public void tasksWidgetPagesTicksOpensAndShowsMeetingTopics() throws Exception {
        Host.signIn();
        // Today is taken in ReminderClock.zone() rather than the device zone, so the reminders
        // land on the days the widget counts from.
        LocalDate today = ZonedDateTime.now(ReminderClock.zone()).toLocalDate();
        String call = task("Call Mina", today);
        task("Plan trip", today.plusDays(2));
        String meeting = task("Weekly meeting", today.plusDays(1), "agenda_items",
                new JSONArray().put(new JSONObject().put("id", "t1").put("text", "Budget").put("status", "open")));
        int id = tasksWidget();
        ListView pages = hosted(id).findViewById(R.id.widget_pages);
        assertEquals(4, pages.getAdapter().getCount());
        // Four pages whose item ids run 0 to 3 in order, with today first.
        for (int i = 0; i < 4; i++) assertEquals("today first, in PAGES order", i, pages.getAdapter().getItemId(i));
        View first = pages.getAdapter().getView(0, null, pages);
        assertEquals("علامت انجام‌شده: Call Mina", said(first, R.id.widget_check_0));

        // The completion is checked by polling; any exception while reading the stored row counts
        // as not done yet.
        app.sendBroadcast(press(id, "complete", call, 0));
        Host.until(() -> {
            try { return OfflineStore.get(app).find("account-1", call).getJSONObject("data").optInt("completed") == 1; }
            catch (Exception broken) { return false; }
        });

        app.sendBroadcast(press(id, "open-meeting", call, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a task leads to NativeApi.ORIGIN plus "/?task=" and its id; for id x the started
        // activity's data is ORIGIN + "/?task=x".
        assertEquals(NativeApi.ORIGIN + "/?task=" + call, shadowOf((android.app.Application) app).getNextStartedActivity().getDataString());

        // Opening the meeting's agenda from page 1 replaces the four pages with a single topics
        // page.
        app.sendBroadcast(press(id, "agenda-open", meeting, 1));
        shadowOf(Looper.getMainLooper()).idle();
        pages = hosted(id).findViewById(R.id.widget_pages);
        assertEquals(1, pages.getAdapter().getCount());
        View topics = pages.getAdapter().getView(0, null, pages);
        assertTrue(said(topics, R.id.widget_image).endsWith("؛ بازگشت به فهرست کارها"));
        // After switching to English and refreshing all widgets, the same topics page ends with
        // the English back text; the language is set back to Persian before the next steps.
        WidgetTheme.sync(app, new JSONObject().put("language", "en"));
        NativeWidgets.refreshAll(app);
        pages = hosted(id).findViewById(R.id.widget_pages);
        assertTrue(said(pages.getAdapter().getView(0, null, pages), R.id.widget_image).endsWith("; back to tasks"));
        WidgetTheme.sync(app, new JSONObject().put("language", "fa"));
        // Ticking topic t1 is polled until MeetingTopics counts one discussed topic.
        app.sendBroadcast(press(id, "agenda-check", meeting, 0).putExtra("topic", "t1"));
        Host.until(() -> {
            try {
                return MeetingTopics.discussed(OfflineStore.get(app).find("account-1", meeting).getJSONObject("data")) == 1;
            } catch (Exception broken) { return false; }
        });
        // Going back from the agenda restores the four task pages.
        app.sendBroadcast(press(id, "agenda-back", meeting, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ListView) hosted(id).findViewById(R.id.widget_pages)).getAdapter().getCount());
    }

    @Test public void tasksOfAnotherOwnerAreNotShownNorTicked() throws Exception {
        Host.signIn();
        LocalDate today = ZonedDateTime.now(ReminderClock.zone()).toLocalDate();
        // The reminder belongs to someone-else while the signed-in account is account-1.
        String theirs = OfflineStore.get(app).save("someone-else", "reminder", null,
                new JSONObject().put("title", "Theirs").put("due_date", today.toString()), false);
        int id = tasksWidget();
        ListView pages = hosted(id).findViewById(R.id.widget_pages);
        // Today's page has no visible first row, so the other owner's task is not listed.
        assertFalse(shown(pages.getAdapter().getView(0, null, pages), R.id.widget_row_0));
        // Even with the matching owner extra the tick is refused: completed stays 0 and the app is
        // opened on its inbox.
        app.sendBroadcast(press(id, "complete", theirs, 0).putExtra("owner", "someone-else"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, OfflineStore.get(app).find("someone-else", theirs).getJSONObject("data").optInt("completed"));
        assertEquals("a tap of another account opens the app instead", "inbox",
                shadowOf((android.app.Application) app).getNextStartedActivity().getStringExtra("tab"));
    }

    // ---- quick-record widget ----

    @Test public void quickWidgetRecordsWithTimerAndWavePausesAndStops() throws Exception {
        Host.signIn();
        int id = widgets.createWidget(QuickWidget.class, R.layout.widget_entry);
        View view = widgets.getViewFor(id);
        assertEquals("شروع ضبط صدا", said(view, R.id.widget_image));
        // Clicking the image starts a recording, whose active id starts with rec_.
        view.findViewById(R.id.widget_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.services();
        assertTrue(RecordingService.activeId.startsWith("rec_"));
        // The label is read before two seconds pass, so the later label shows that the timer
        // moved.
        String started = said(widgets.getViewFor(id), R.id.widget_recording);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        view = widgets.getViewFor(id);
        assertTrue(shown(view, R.id.widget_recording));
        assertFalse(shown(view, R.id.widget_image));
        assertTrue(said(view, R.id.widget_recording).startsWith("ضبط در جریان است؛ "));
        assertNotEquals("the timer moves on while recording", started, said(view, R.id.widget_recording));
        // Pausing changes the recording label and turns the pause button into a resume button.
        tap(id, "pause", "");
        assertTrue(said(widgets.getViewFor(id), R.id.widget_recording).startsWith("ضبط مکث شده"));
        assertEquals("ادامهٔ ضبط", said(widgets.getViewFor(id), R.id.widget_pause));
        // The id is kept before stopping, because stop clears activeId to an empty string.
        String recording = RecordingService.activeId;
        tap(id, "stop", "");
        assertEquals("", RecordingService.activeId);
        // The stopped recording is stored with status saved, and the idle image shows again.
        assertEquals("saved", RecordStore.get(app, recording).getString("status"));
        assertTrue(shown(widgets.getViewFor(id), R.id.widget_image));
    }

    // ---- language ----

    @Test public void persianByDefaultEnglishWhenChosenAndWidgetsFollow() throws Exception {
        Host.signIn();
        int id = widgets.createWidget(ChatWidget.class, R.layout.widget_chat_compact);
        // L.en() is false before any language has been synced.
        assertFalse(L.en());
        assertEquals("ضبط پیام برای هاتی", said(widgets.getViewFor(id), R.id.widget_chat_mic));
        // Syncing English is not enough by itself; refreshAll redraws the widget with the English
        // label.
        WidgetTheme.sync(app, new JSONObject().put("language", "en"));
        NativeWidgets.refreshAll(app);
        assertEquals("Record a message for HATI", said(widgets.getViewFor(id), R.id.widget_chat_mic));
    }
}
