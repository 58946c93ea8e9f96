/*
 * Keeps per-session alarm settings for reminders and manages the urgent notification channel, a
 * settings page and a test alarm. Each setting is a boolean stored under a key derived from the
 * current SessionStore id, so each owner has separate values. With an empty id, reads return false
 * and writes do nothing. settingsAction runs JSON commands from a host Activity and returns a
 * status string, where an empty string means done; settingsState reports the resulting state back
 * as JSON. scheduleTest and deliverTest are the two ends of a test alarm: the first puts the owner
 * and due time in broadcast extras, and the second checks them before showing anything.
 */
package ir.teldelor.next;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

final class AlarmMode {
    /**
     * Android keeps the sound and vibration a channel was first created with, so later changes to
     * those in channel() only reach new installs or a new id.
     */
    static final String CHANNEL = "sampleapp-urgent-reminders-v1";
    static final String TEST_KEY = "alarm-preview-test";
    /**
     * Used both as the permission request code in requestNotifications and as the request code of
     * the test broadcast; the two uses never meet, since one tags a permission result and the
     * other identifies a PendingIntent.
     */
    static final int NOTIFICATION_REQUEST = 7302;
    static final long TEN_MINUTES = 10 * 60 * 1000L;

    /**
     * Returns english when L.en() is true, otherwise farsi; both labels are passed at every call,
     * so the choice is made each time the text is built.
     */
    static String text(String farsi, String english) {
        return L.en() ? english : farsi;
    }

    /**
     * Produces alarm:<digest of owner>:<key>, so owners with different digests never share a
     * stored flag.
     */
    private static String pref(String owner, String key) {
        return "alarm:" + WidgetRenderPolicy.digest(owner) + ":" + key;
    }
    static boolean enabled(Context context) {
        String owner = SessionStore.id(context);
        return !owner.isEmpty() && WidgetState.preferences(context).getBoolean(pref(owner, "enabled"), false);
    }
    static boolean showLockedTitle(Context context) {
        String owner = SessionStore.id(context);
        return !owner.isEmpty() && WidgetState.preferences(context).getBoolean(pref(owner, "title"), false);
    }
    /**
     * apply() queues the disk write, but a following read in the same process already sees the new
     * value.
     */
    private static void set(Activity host, String key, boolean value) {
        String owner = SessionStore.id(host);
        if (!owner.isEmpty()) WidgetState.preferences(host).edit().putBoolean(pref(owner, key), value).apply();
    }
    /**
     * Creates or updates the high-importance channel, with the default alarm sound played as alarm
     * audio. Repeating the call with the same id is allowed, so callers run it before reading the
     * channel back.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
            text("\u0622\u0644\u0627\u0631\u0645 \u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627", "Reminder alarms"),
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(text("\u0632\u0646\u06af \u0648 \u0648\u06cc\u0628\u0631\u0647\u0654 \u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627\u06cc \u0633\u0631 \u0645\u0648\u0639\u062f",
            "Sound and vibration for on-time reminders"));
        channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI,
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // Starts at once, then vibrates 360 ms, pauses 240 ms, vibrates 360 ms, pauses 240 ms and
        // ends with 520 ms.
        channel.setVibrationPattern(new long[]{0, 360, 240, 360, 240, 520});
        channel.enableVibration(true);
        // On a secure lock screen the notification appears but its contents are hidden.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }
    /**
     * Below API 34 this answers true without asking; from 34 on it defers to
     * canUseFullScreenIntent, which exists only from that level.
     */
    static boolean canGoFullScreen(Context context) {
        return Build.VERSION.SDK_INT < 34 || context.getSystemService(
            NotificationManager.class).canUseFullScreenIntent();
    }
    static PendingIntent screen(Context context, Intent source) {
        Intent screen = new Intent(context, AlarmActivity.class).putExtras(source)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every intent here uses request code 0, so this URI keeps reminders apart: keys a and b
        // give screen/a and screen/b as two intents. Without it, the second call would match the
        // first and FLAG_UPDATE_CURRENT would overwrite its extras.
        screen.setData(Uri.parse("sampleapp-alarm://screen/" + source.getStringExtra("key")));
        return PendingIntent.getActivity(context, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * The channel is created only when a session exists, so without one a never-created channel
     * reads as null and channelEnabled, sound and vibration all report false.
     * reminderNotifications reads an unscoped preference that defaults to true, unlike the
     * per-owner flags.
     */
    static JSONObject settingsState(Context context, String result) throws JSONException {
        String owner = SessionStore.id(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!owner.isEmpty()) channel(context);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return new JSONObject()
            .put("owner", owner).put("enabled", enabled(context))
            .put("showTitle", showLockedTitle(context))
            .put("appNotifications", manager.areNotificationsEnabled())
            .put("reminderNotifications", WidgetState.preferences(context)
                .getBoolean("notifications", true))
            .put("fullScreen", canGoFullScreen(context))
            .put("canManageFullScreen", Build.VERSION.SDK_INT >= 34)
            .put("channelEnabled", channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
            .put("sound", channel != null && channel.getSound() != null)
            .put("vibration", channel != null && channel.shouldVibrate())
            .put("result", result);
    }
    /**
     * Returns session unless the payload owner matches the current id, so a command built for an
     * earlier owner changes nothing. Otherwise it returns an empty string on success, unavailable
     * for bad input or a missing screen, or a code from startTest.
     */
    static String settingsAction(Activity host, JSONObject payload) {
        String owner = SessionStore.id(host);
        if (owner.isEmpty() || !owner.equals(payload.optString("owner"))) return "session";
        String action = payload.optString("action");
        switch (action) {
            case "state":
                return "";
            case "set-enabled": case "set-title":
                // Only a real JSON boolean is accepted; a quoted "true" or a number is refused
                // rather than coerced by optBoolean.
                if (!(payload.opt("value") instanceof Boolean)) return "unavailable";
                set(host, action.equals("set-enabled") ? "enabled" : "title",
                    payload.optBoolean("value"));
                return "";
            case "test":
                return startTest(host);
            case "preview":
                return open(host, new Intent(host, AlarmActivity.class)
                    .putExtra("preview", true).putExtra("at", System.currentTimeMillis()));
            case "notifications":
                return requestNotifications(host);
            case "channel":
                // Creates the channel first so the settings screen has a channel with this id to
                // show.
                channel(host);
                return open(host, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL));
            case "allow-full-screen":
                // Below API 34 there is nothing to grant, so this counts as success.
                if (Build.VERSION.SDK_INT < 34) return "";
                return open(host, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + host.getPackageName())));
            default:
                return "unavailable";
        }
    }
    /**
     * Asks in-app only on API 33+ when the permission is missing and the rationale flag is true.
     * In every other case, including a never-asked permission where that flag is false, it opens
     * the app notification settings. An in-app answer comes back to the host tagged with
     * NOTIFICATION_REQUEST.
     */
    private static String requestNotifications(Activity host) {
        if (Build.VERSION.SDK_INT >= 33
            && host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            && host.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_REQUEST);
            return "";
        }
        return open(host, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName()));
    }
    /**
     * Turns a missing target activity or a refused launch into unavailable, so callers never see
     * these exceptions.
     */
    private static String open(Activity host, Intent intent) {
        try { host.startActivity(intent); return ""; }
        catch (ActivityNotFoundException | SecurityException error) { return "unavailable"; }
    }
    /**
     * Checks run from broadest to narrowest, so the returned code names the first blocker: app
     * notifications, then the reminder setting, then the channel. The channel is created before it
     * is read, so a fresh install is not reported as channel-off only because the channel never
     * existed. On success the alarm is due ten seconds from now.
     */
    private static String startTest(Activity host) {
        NotificationManager manager = host.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return "app-notifications";
        if (!PhoneReminders.allowed(host)) return "reminder-notifications";
        channel(host);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return "channel-off";
        scheduleTest(host, System.currentTimeMillis() + 10_000L);
        return "scheduled";
    }
    static void scheduleTest(Context context, long at) {
        Intent intent = new Intent(context, PhoneReceiver.class)
            .setAction("phone-alarm-test")
            .putExtra("owner", SessionStore.id(context)).putExtra("at", at);
        // With a fixed request code and action, a second test replaces the pending one through
        // FLAG_UPDATE_CURRENT instead of adding another.
        PendingIntent delivery = PendingIntent.getBroadcast(context, NOTIFICATION_REQUEST,
            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PhoneReminders.schedule(context, at, delivery);
    }
    static void deliverTest(Context context, Intent intent) {
        String owner = intent.getStringExtra("owner");
        long at = intent.getLongExtra("at", 0);
        // Drops the alarm if the session changed, reminders were turned off after scheduling, or
        // it fires outside the atStart window; a missing at extra reads as 0 and always fails
        // atStart.
        if (owner == null || owner.isEmpty() || !owner.equals(SessionStore.id(context))
            || !PhoneReminders.allowed(context)
            || !atStart(System.currentTimeMillis(), at, 0, true, false)) return;
        PhoneReminders.show(context, TEST_KEY, owner, "", "",
            text("\u0622\u0644\u0627\u0631\u0645 \u0622\u0632\u0645\u0627\u06cc\u0634\u06cc", "Test alarm"), "", "", true, true, at);
    }
    /**
     * With at 1,000, a now of 121,000 gives a gap of 120,000 and passes, while 121,001 or any now
     * below 1,000 fails.
     */
    static boolean atStart(long now, long at, int attempts, boolean canAlert, boolean dismissed) {
        // Only a first, undismissed attempt within two minutes after the scheduled time.
        return canAlert && !dismissed && attempts == 0 && at > 0 && now >= at
            && now - at <= 120_000L;
    }
}
