/*
 * Creates the app's notification channels and builds notifications that reopen MainActivity on the
 * record tab for a given recording id. base() registers the channels before each build, open()
 * makes one PendingIntent per id, and saved() posts the saved-recording notice only for the
 * signed-in owner and only when posting is permitted.
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

final class Notices {
    static final String RECORD = "native-recording", TRANSFER = "native-transfer", SAVED = "native-saved",
            RECORD_LIVE = "native-recording-live";

    /**
     * Android keeps an existing channel when createNotificationChannel is called again with the
     * same id, updating only a few fields such as its name, which is why base() can call this on
     * every build.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("phone-reminders", L.t("\u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627\u06cc \u06af\u0648\u0634\u06cc"), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(RECORD, L.t("\u0636\u0628\u0637 \u0635\u062f\u0627"), NotificationManager.IMPORTANCE_LOW));
        NotificationChannel live = new NotificationChannel(RECORD_LIVE, L.t("\u0636\u0628\u0637 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646"), NotificationManager.IMPORTANCE_DEFAULT);
        // The live-recording channel keeps default importance but has no sound, no vibration and
        // no badge.
        live.setSound(null, null); live.enableVibration(false); live.setShowBadge(false);
        manager.createNotificationChannel(live);
        manager.createNotificationChannel(new NotificationChannel(TRANSFER, L.t("\u0627\u0631\u0633\u0627\u0644 \u0648\u06cc\u0633"), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(SAVED, L.t("\u0648\u06cc\u0633\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static PendingIntent open(Context context, String id) {
        // The nonce is taken from the first 32 characters of the id's digest, so the same
        // recording always yields the same route_nonce. CLEAR_TOP with SINGLE_TOP reuses a running
        // MainActivity instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class).putExtra("tab", "record")
                .putExtra("route_nonce", "voice-" + WidgetRenderPolicy.digest(id).substring(0, 32))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // id.hashCode() is the request code, so each id gets its own PendingIntent. Two ids with
        // equal hashes share one, and UPDATE_CURRENT makes the later extras win.
        return PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification.Builder base(Context context, String channel, String title, String body, String id) {
        channels(context);
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(body)
                .setContentIntent(open(context, id)).setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true);
        PhoneText.apply(context, builder, title, body);
        return builder;
    }

    static void saved(Context context, String title, String body, String id) {
        try {
            JSONObject row = RecordStore.get(context, id);
            // Records owned by someone other than the signed-in user are skipped, but records with
            // no owner still notify.
            if (!row.optString("owner").isEmpty() && !row.optString("owner").equals(SessionStore.id(context))) return;
            // From API 33 onward posting needs the runtime POST_NOTIFICATIONS grant; without it
            // nothing is shown.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            // The notification id equals the PendingIntent request code, so a repeat notice for
            // the same recording replaces the earlier one.
            context.getSystemService(NotificationManager.class).notify(id.hashCode(),
                    base(context, SAVED, title, body, id).setAutoCancel(true).build());
        } catch (Exception ignored) {}
    }
}
