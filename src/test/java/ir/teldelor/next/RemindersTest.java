/*
 * Robolectric tests that drive reminders the way the app does. Reminders are saved into
 * OfflineStore, and PhoneReminders.reconcile plans alarms and records them as a JSON map under
 * "scheduled" in its preferences. The tests then fire the recorded PendingIntents and check the
 * notifications and the stored data that result. ReminderClock and DayNotices are checked directly
 * against fixed times. An in-memory ContentProvider stands in for the device calendar, so
 * PhoneCalendarWorker's writes can be read back, and start gives every test a fresh, signed-in
 * host.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Reminder alarms, the day's notices, the calendar mirror, onboarding, restarts. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Application context, set in start and used by every helper as the context for stores,
     * preferences and system services.
     */
    private Context app;

    /**
     * Host.fresh must run before the context is taken and before signing in, so each test starts
     * without data left by an earlier test.
     */
    @Before public void start() throws Exception {
        Host.fresh();
        app = Host.app();
        Host.signIn();
        // Notification permission is granted up front so fired reminders can post notices;
        // grantPermissions lives on the Application shadow, hence the cast.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Formats as 24-hour "HH:mm", e.g. 9:05 pm gives "21:05", the same form due_time takes in the
     * alerts test.
     */
    private static String clock(ZonedDateTime time) { return time.format(DateTimeFormatter.ofPattern("HH:mm")); }

    /**
     * Builds the changes from title, ISO due_date and HH:mm due_time, then appends the extra
     * arguments as key/value pairs, so ("completed", 1) adds completed=1; an odd count or a
     * non-String key throws; the returned id is what later saves and finds use.
     */
    private String reminder(String owner, String title, ZonedDateTime due, Object... more) throws Exception {
        JSONObject changes = new JSONObject().put("title", title).put("due_date", due.toLocalDate().toString()).put("due_time", clock(due));
        // Steps by two: more[i] is the key and more[i + 1] its value.
        for (int i = 0; i < more.length; i += 2) changes.put((String) more[i], more[i + 1]);
        return OfflineStore.get(app).save(owner, "reminder", null, changes, false);
    }

    /**
     * Shadow of the AlarmManager system service, from which the scheduled alarms are read back.
     */
    private static ShadowAlarmManager alarms(Context context) { return shadowOf(context.getSystemService(AlarmManager.class)); }

    /** The alarm scheduled for a planned entry of this type. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String type) throws Exception {
        // Joins each scheduled alarm to its planned entry: the last path segment of the alarm
        // intent's data URI is the entry's key in the "scheduled" map, and the first alarm whose
        // entry has the requested type wins.
        JSONObject scheduled = new JSONObject(PhoneReminders.prefs(app).getString("scheduled", "{}"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no data URI can't be matched and are skipped.
            JSONObject entry = intent.getData() == null ? null : scheduled.optJSONObject(intent.getData().getLastPathSegment());
            if (entry != null && entry.getString("type").equals(type)) return alarm;
        }
        // Null when no alarm of that type is scheduled, which the cancellation checks rely on.
        return null;
    }

    /**
     * Firing only queues work; idling the main looper runs the receiver before the caller asserts.
     */
    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- reminder alarms ----

    @Test public void dueReminderRingsAndDoneStoresItCompleted() throws Exception {
        // Turns alarm mode on for account-1 through the same settings action the page uses, so the
        // notice must land on AlarmMode.CHANNEL; a bare Activity is enough to carry it.
        AlarmMode.settingsAction(Robolectric.buildActivity(Activity.class).setup().get(),
                new JSONObject().put("owner", "account-1").put("action", "set-enabled").put("value", true));
        // Due this very minute, so the planned alarm time has already come when it is fired.
        String id = reminder("account-1", "Call Mina", ZonedDateTime.now(ReminderClock.zone()));
        PhoneReminders.reconcile(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("reminder");
        assertNotNull(alarm);
        send(alarm.operation);
        Notification notice = Host.posted("Call Mina");
        assertEquals(AlarmMode.CHANNEL, notice.getChannelId());
        // A full-screen intent is only expected when the device allows one.
        if (AlarmMode.canGoFullScreen(app)) assertNotNull(notice.fullScreenIntent);
        // Two actions: index 0 marks the reminder done, index 1 snoozes it, as the snooze test
        // uses.
        assertEquals(2, notice.actions.length);

        // Completion is stored asynchronously, so the test polls; a failed lookup counts as not
        // yet done.
        send(notice.actions[0].actionIntent);
        Host.until(() -> {
            try { return OfflineStore.get(app).find("account-1", id).getJSONObject("data").optInt("completed") == 1; }
            catch (Exception broken) { return false; }
        });
        // After done, no notice titled with the reminder remains.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .noneMatch(n -> "Call Mina".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test public void snoozeRingsAgainTenMinutesOnAndTheAlarmScreenDismisses() throws Exception {
        // Alarm mode stays off here, so the notice goes to the plain channel.
        reminder("account-1", "Pay rent", ZonedDateTime.now(ReminderClock.zone()));
        PhoneReminders.reconcile(app);
        send(alarm("reminder").operation);
        Notification notice = Host.posted("Pay rent");
        assertEquals("alarm mode off: the plain reminders channel", PhoneReminders.CHANNEL, notice.getChannelId());
        // Taken before snoozing, so the new trigger must lie at least ten minutes past it.
        long before = System.currentTimeMillis();
        send(notice.actions[1].actionIntent);
        // A one-element array lets the polling lambda hand the alarm back, since it can't assign a
        // local.
        ShadowAlarmManager.ScheduledAlarm[] snooze = new ShadowAlarmManager.ScheduledAlarm[1];
        Host.until(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms())
                if ("phone-snooze-fire".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) snooze[0] = alarm;
            return snooze[0] != null;
        });
        ShadowAlarmManager.ScheduledAlarm again = snooze[0];
        assertTrue(again.getTriggerAtMs() >= before + AlarmMode.TEN_MINUTES);
        assertEquals("phone-snooze-fire", shadowOf(again.operation).getSavedIntent().getAction());
        Intent snoozed = shadowOf(again.operation).getSavedIntent();
        // Clearing first makes the next Host.posted see the notice raised by the snooze alarm, not
        // the original one.
        app.getSystemService(NotificationManager.class).cancelAll();
        send(again.operation);
        Host.posted("Pay rent");

        // The alarm screen gets the snoozed alarm's extras, as it would when opened by that alarm.
        Activity screen = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class).putExtras(snoozed)).setup().get();
        // The button with this label dismisses: the screen finishes and no notification is left.
        Host.clickText(screen.getWindow().getDecorView(), "فعلاً ببند");
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test public void onlyTheOwnersOpenVisibleRemindersAreScheduled() throws Exception {
        ZonedDateTime later = ZonedDateTime.now(ReminderClock.zone()).plusHours(2);
        // Of four reminders only "open" should be planned: completed, hidden and another owner's
        // are left out.
        String open = reminder("account-1", "open", later);
        reminder("account-1", "done", later, "completed", 1);
        reminder("account-1", "hidden", later, "hidden", true);
        reminder("someone-else", "theirs", later);
        PhoneReminders.reconcile(app);
        JSONObject scheduled = new JSONObject(PhoneReminders.prefs(app).getString("scheduled", "{}"));
        List<String> reminders = new ArrayList<>();
        // The map also holds other entry types such as the morning digest, so only "reminder"
        // entries are collected.
        for (java.util.Iterator<String> keys = scheduled.keys(); keys.hasNext();) {
            JSONObject entry = scheduled.getJSONObject(keys.next());
            if (entry.getString("type").equals("reminder")) reminders.add(entry.getString("id"));
        }
        assertEquals(List.of(open), reminders);
        // Completing the reminder and reconciling again must remove its alarm.
        OfflineStore.get(app).save("account-1", "reminder", open, new JSONObject().put("completed", 1), false);
        PhoneReminders.reconcile(app);
        assertNull("a completed reminder's alarm is cancelled", alarm("reminder"));
    }

    @Test public void alertsFollowDaysRecurrenceItsEndAndRemindBefore() throws Exception {
        // A fixed clock at 06:00 in ReminderClock's zone makes the expected times exact.
        long now = ZonedDateTime.of(2026, 3, 10, 6, 0, 0, 0, ReminderClock.zone()).toInstant().toEpochMilli();
        // Due at 00:10 the next day with 30 minutes' notice: the alert rings at 23:40 on the test
        // day yet keeps the due day as its date; remind_before here is a JSON string of an array,
        // below a JSONArray, and both forms are read.
        JSONObject early = new JSONObject().put("due_date", "2026-03-11").put("due_time", "00:10").put("remind_before", "[\"30\"]");
        JSONObject alert = ReminderClock.alerts(early, now).getJSONObject(0);
        assertEquals("2026-03-11", alert.getString("date"));
        assertEquals(ZonedDateTime.of(2026, 3, 10, 23, 40, 0, 0, ReminderClock.zone()).toInstant().toEpochMilli(), alert.getLong("at"));

        JSONObject daily = new JSONObject().put("due_date", "2026-03-01").put("due_time", "09:00").put("recurrence_rule", "daily")
                .put("end_date", "2026-03-12").put("remind_before", new JSONArray().put("0").put("60"));
        JSONArray series = ReminderClock.alerts(daily, now);
        assertEquals("the 10th to the 12th, twice each; the past ones are left out", 6, series.length());
        assertEquals("2026-03-12", series.getJSONObject(5).getString("date"));
        // Every two weeks from the 1st gives the 1st and then the 15th, the first occurrence after
        // the clock; an empty end_date leaves the series open.
        JSONObject fortnightly = new JSONObject(daily.toString()).put("recurrence_rule", "FREQ=WEEKLY;INTERVAL=2").put("end_date", "");
        assertEquals("2026-03-15", ReminderClock.alerts(fortnightly, now).getJSONObject(0).getString("date"));
        assertEquals("an untimed reminder has no alarm", 0, ReminderClock.alerts(new JSONObject().put("due_date", "2026-03-11"), now).length());
    }

    // ---- the day's notices ----

    @Test public void morningDigestAndCheckInShowWithTheirButtons() throws Exception {
        ZonedDateTime now = ZonedDateTime.now(ReminderClock.zone());
        // Due 40 minutes ago, so a check-in for it can already be asked.
        String id = reminder("account-1", "Dentist", now.minusMinutes(40));
        PhoneReminders.reconcile(app);
        JSONObject morning = null;
        JSONObject scheduled = new JSONObject(PhoneReminders.prefs(app).getString("scheduled", "{}"));
        for (java.util.Iterator<String> keys = scheduled.keys(); keys.hasNext();) {
            JSONObject entry = scheduled.getJSONObject(keys.next());
            if (entry.getString("type").equals("morning")) morning = entry;
        }
        // The morning digest is planned for DayNotices.nextMorning of the current time.
        assertEquals(DayNotices.nextMorning(System.currentTimeMillis()), morning.getLong("at"));

        String today = now.toLocalDate().toString();
        // Entries built by hand in the shape reconcile stores, each with its own key, so they can
        // be delivered straight away.
        JSONObject digest = new JSONObject().put("type", "morning").put("owner", "account-1").put("at", System.currentTimeMillis()).put("key", "m1");
        JSONObject checkin = new JSONObject().put("type", "checkin").put("owner", "account-1").put("id", id).put("at", System.currentTimeMillis())
                .put("key", "c1").put("date", now.minusMinutes(40).toLocalDate().toString()).put("time", clock(now.minusMinutes(40)));
        // The digest counts today's tasks, so it is only checked when 40 minutes ago is still
        // today, which fails just after midnight.
        if (checkin.getString("date").equals(today)) {
            deliver("m1", digest);
            Host.posted("امروزت: ۱ کار");
        }
        deliver("c1", checkin);
        Notification ask = Host.posted("«Dentist» انجام شد؟");
        // The check-in's first action marks the reminder completed, like done on the alarm.
        send(ask.actions[0].actionIntent);
        Host.until(() -> {
            try { return OfflineStore.get(app).find("account-1", id).getJSONObject("data").optInt("completed") == 1; }
            catch (Exception broken) { return false; }
        });
    }

    /** The alarm for a planned entry goes off; nothing plans the alarms again meanwhile. */
    private void deliver(String key, JSONObject entry) throws Exception {
        // The map is replaced by just this entry, and commit writes it synchronously, so
        // PhoneReminders.deliver finds it by key when it reads the preferences.
        synchronized (PhoneReminders.class) {
            PhoneReminders.prefs(app).edit().putString("scheduled", new JSONObject().put(key, entry).toString()).commit();
            PhoneReminders.deliver(app, key);
        }
    }

    @Test public void checkInsKeepOutOfTheNightAndOutOfLateTasks() {
        // Start 14:00 with 30 gives a check-in at 14:40 that day.
        assertEquals(ZonedDateTime.of(2026, 3, 10, 14, 40, 0, 0, ReminderClock.zone()).toInstant().toEpochMilli(),
                DayNotices.checkinAt("2026-03-10", "14:00", 30));
        // -1 means no check-in: 21:00 with 90 and 23:50 with 30 both give -1, as the night rule in
        // the test name has it.
        assertEquals(-1, DayNotices.checkinAt("2026-03-10", "21:00", 90));
        assertEquals(-1, DayNotices.checkinAt("2026-03-10", "23:50", 30));
        // 14:01 at +03:30 is after a 14:00 start; 10:29Z is 13:59 at that offset, one minute
        // before, so it is not.
        assertTrue(DayNotices.loggedAfterStart("2026-03-10T14:01:00+0330", "2026-03-10", "14:00"));
        assertFalse(DayNotices.loggedAfterStart("2026-03-10T10:29:00Z", "2026-03-10", "14:00"));
    }

    // ---- the calendar mirror ----

    /** A device's calendar, which Robolectric lacks: calendars and events held in memory. */
    public static final class Calendars extends ContentProvider {
        /**
         * Rows per table, keyed by the URI's first path segment such as "events"; static so the
         * test can read what the app wrote.
         */
        static final Map<String, List<ContentValues>> tables = new HashMap<>();

        private static List<ContentValues> table(Uri uri) {
            // A table is created empty on first use, so querying an unknown table gives no rows
            // rather than failing.
            return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new ArrayList<>());
        }

        private static boolean matches(ContentValues row, Uri uri, String selection, String[] args) {
            // A URI with an id segment matches only the row whose _id equals it.
            if (uri.getPathSegments().size() > 1 && !uri.getLastPathSegment().equals(row.getAsString("_id"))) return false;
            if (selection == null) return true;
            // Only selections of the form "a=? AND b=?" are understood, with args in the same
            // order and compared as strings; a null selection matches every row.
            String[] names = selection.split(" AND ");
            for (int i = 0; i < names.length; i++)
                if (!args[i].equals(row.getAsString(names[i].replace("=?", "").trim()))) return false;
            return true;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each requested column becomes a cursor column; a column the row lacks yields null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : table(uri)) if (matches(row, uri, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // The new _id is the table size plus one, stored as a string, and the returned URI
            // carries the same number after the add.
            row.put("_id", String.valueOf(table(uri).size() + 1));
            table(uri).add(row);
            // The query part of the caller's URI is dropped from the returned URI.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), table(uri).size());
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = table(uri).size();
            table(uri).removeIf(row -> matches(row, uri, selection, args));
            // Returns how many rows were removed.
            return before - table(uri).size();
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = 0;
            // Matching rows are merged with the new values, not replaced.
            for (ContentValues row : table(uri)) if (matches(row, uri, selection, args)) { row.putAll(values); count++; }
            return count;
        }
    }

    @Test public void calendarMirrorsTheOpenReminders() throws Exception {
        // Registers the fake under the calendar authority, so the app's resolver calls reach it.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Tomorrow at 10:00 keeps the event in the future.
        ZonedDateTime tomorrow = ZonedDateTime.now(ReminderClock.zone()).plusDays(1).withHour(10).withMinute(0);
        reminder("account-1", "Team meeting", tomorrow, "duration", 45);
        reminder("account-1", "Finished", tomorrow, "completed", 1);
        PhoneCalendarWorker.schedule(app);
        // The worker runs in the background, so the test waits until an event exists.
        Host.until(() -> Calendars.tables.containsKey("events") && !Calendars.tables.get("events").isEmpty());
        // The tables are printed on failure; only the open reminder is mirrored.
        assertEquals(Calendars.tables.toString(), 1, Calendars.tables.get("events").size());
        ContentValues event = Calendars.tables.get("events").get(0);
        assertEquals("Team meeting", event.getAsString(CalendarContract.Events.TITLE));
        // Seconds and nanos are cleared because due_time holds only hours and minutes.
        assertEquals(tomorrow.withSecond(0).withNano(0).toInstant().toEpochMilli(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
        // A duration of 45 gives DTEND 45 × 60,000 = 2,700,000 ms after DTSTART.
        assertEquals(45 * 60_000L, event.getAsLong(CalendarContract.Events.DTEND) - event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(CalendarContract.Events.STATUS_CONFIRMED, (int) event.getAsInteger(CalendarContract.Events.STATUS));
    }

    // ---- onboarding ----

    @Test public void onboardingSheetFollowsThePagesReadyUntilDone() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.Page page = new Host.Page(LocalServer.get(activity));
        // The page's ready message opens the onboarding sheet.
        page.post("host", new JSONObject().put("type", "ready"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The button with this label must ask for a permission with Onboarding.REQUEST.
        assertTrue("the microphone item asks", Host.clickText(sheet.getWindow().getDecorView(), "اجازه بده"));
        assertEquals(Onboarding.REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ادامه"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second ready after the sheet is done must not show it again for the same login.
        page.post("host", new JSONObject().put("type", "ready"));
        assertFalse("done for this login", ShadowDialog.getLatestDialog().isShowing());
        page.close();
    }

    @Test public void theOnboardingSheetOfADestroyedScreenIsOfferedAgainOnTheNext() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Host.launch();
        Host.Page page = new Host.Page(LocalServer.get(screen.get()));
        page.post("host", new JSONObject().put("type", "ready"));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // Destroying the screen takes its sheet with it.
        screen.pause().stop().destroy();
        assertFalse("it went with its screen", first.isShowing());
        page.close();
        // A new screen whose page is ready gets a new sheet, not the old one.
        page = new Host.Page(LocalServer.get(Host.launch().get()));
        page.post("host", new JSONObject().put("type", "ready"));
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        page.close();
    }

    // ---- restarts ----

    @Test public void bootAndPackageReplacedScheduleTheAlarmsAgain() throws Exception {
        reminder("account-1", "Call home", ZonedDateTime.now(ReminderClock.zone()).plusHours(3));
        PhoneReminders.reconcile(app);
        // The trigger time before the restart, which each broadcast must reproduce.
        long at = alarm("reminder").getTriggerAtMs();
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            // Every alarm is cancelled, so only the broadcast can bring the reminder's alarm back.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms())
                app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            // A stored version is planted each round to see whether the broadcast drops it.
            WidgetState.preferences(app).edit().putString("phone_version:account-1:note", "v3").commit();
            // Sent explicitly to PhoneReceiver, as the system would deliver the restart.
            app.sendBroadcast(new Intent(action).setClass(app, PhoneReceiver.class));
            Host.until(() -> {
                try { return alarm("reminder") != null; } catch (Exception broken) { return false; }
            });
            assertEquals(at, alarm("reminder").getTriggerAtMs());
        }
        // Checked once after both broadcasts, so it shows the stored version was dropped by the
        // end, not which broadcast dropped it.
        assertFalse("an update drops the stored versions", "v3".equals(WidgetState.preferences(app).getString("phone_version:account-1:note", "")));
    }
}
