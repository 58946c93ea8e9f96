/*
 * Receives app broadcasts and does their work on a background thread, holding the broadcast open
 * with goAsync until it ends. Package replacement first clears cached widget fingerprints and
 * version keys and re-posts saved-recording notices. Reminder actions (test alarm, done, snooze,
 * snooze fire) are handled alone, while a reminder alarm or any other action leads to delivery or
 * alarm reset, then reconciliation and rescheduling of calendar and offline sync work.
 */
package ir.teldelor.next;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PhoneReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    var c = context.getApplicationContext();
    // finish in the finally block releases the broadcast even when handling throws.
    var pending = goAsync();
    new Thread(
            () -> {
              try {
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
                  upgraded(c);
                String action = String.valueOf(intent.getAction());
                // These actions are handled on their own, without rescheduling.
                if ("phone-alarm-test".equals(action)) {
                  AlarmMode.deliverTest(c, intent);
                  return;
                }
                if ("phone-done".equals(action)) {
                  PhoneReminders.done(c, intent);
                  return;
                }
                if ("phone-snooze".equals(action)) {
                  PhoneReminders.snooze(c, intent);
                  return;
                }
                if ("phone-snooze-fire".equals(action)) {
                  PhoneReminders.snoozed(c, intent);
                  return;
                }
                // The last path segment of the intent data is passed, or an empty string without
                // data; every other action, package replacement included, resets all alarms.
                if ("phone-alarm".equals(intent.getAction()))
                  PhoneReminders.deliver(
                      c,
                      intent.getData() == null ? "" : intent.getData().getLastPathSegment());
                else PhoneReminders.resetAlarms(c);
                PhoneReminders.reconcile(c);
                PhoneCalendarWorker.schedule(c);
                OfflineSync.schedule(c);
              } catch (Exception ignored) {
              } finally {
                pending.finish();
              }
            },
            "phone-alarms")
        .start();
  }

  static void upgraded(Context c) {
    c.getSharedPreferences("widget-render-fingerprints", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply();
    var editor = WidgetState.preferences(c).edit();
    // Keys come from one snapshot, and all removals are applied together through a single editor.
    for (String key : WidgetState.preferences(c).getAll().keySet())
      if (key.startsWith("phone_version:")) editor.remove(key);
    editor.apply();
    try {
      // Re-post the saved-recording notices that are still showing.
      java.util.Set<Integer> ids = new java.util.HashSet<>();
      for (var n :
          c
              .getSystemService(android.app.NotificationManager.class)
              .getActiveNotifications()) {
        if ("native-saved".equals(n.getNotification().getChannelId())) ids.add(n.getId());
      }
      for (var r : RecordStore.list(c)) {
        String id = r.optString("id");
        // A record is re-posted only when an active notice on that channel has its id's hashCode
        // as notification id; a non-empty error replaces the default text.
        if (ids.contains(id.hashCode()))
          Notices.saved(
              c,
              L.t("\u0648\u06cc\u0633 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a"),
              r.optString("error").isEmpty()
                  ? L.t(
                      "\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0641\u0627\u06cc\u0644 \u0648 \u0645\u062a\u0646 \u0628\u0632\u0646.")
                  : r.optString("error"),
              id);
      }
    } catch (RuntimeException ignored) {
    }
    // Runs even if re-posting notices threw a RuntimeException.
    NativeWidgets.refreshAll(c);
  }
}
