/*
 * Reacts to PackageInstaller status broadcasts for an app update and, after a successful install,
 * posts a notification that opens the app. onReceive relaunches the system confirmation screen
 * when the user must approve, shows a toast for failures, and calls updated on success; updated is
 * static and can also be called from elsewhere.
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE, so it lands in the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("AppUpdate", "install status " + status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no activity task, so the confirmation activity needs
                // FLAG_ACTIVITY_NEW_TASK to start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception error) {
                    Log.w("AppUpdate", "confirm failed", error);
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            updated(context);
        } else {
            Log.w("AppUpdate", "install failed: "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // An aborted session, for example one the user declined, is only logged, with no
            // toast.
            if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                Toast.makeText(context, L.en()
                                ? "The update couldn’t be installed. Try again."
                                : "نصب به‌روزرسانی انجام نشد؛ دوباره امتحان کن.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    static void updated(Context context) {
        try {
            L.load(context);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists is harmless, so this can run on every
            // call.
            NotificationChannel channel = new NotificationChannel("app-updates",
                    L.en() ? "App updates" : "به‌روزرسانی برنامه",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Intent open = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // versionName may be null; String.valueOf turns that into the text "null" before
            // WidgetArtwork.digits.
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // The version is wrapped in Unicode left-to-right isolate marks (U+2066 … U+2069) so
            // its digits keep their order inside right-to-left text; 9101 is both the
            // PendingIntent request code and the notification id.
            Notification notification = new Notification.Builder(context, "app-updates")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(L.en() ? "TELDELOR is up to date" : "فکرهات به‌روز شد")
                    .setContentText((L.en() ? "Version " : "\u0646\u0633\u062e\u0647\u0654 ")
                            + "\u2066" + WidgetArtwork.digits(String.valueOf(version)) + "\u2069"
                            + (L.en() ? " is installed. Tap to open." : " نصب شد. برای باز کردن بزن."))
                    .setContentIntent(PendingIntent.getActivity(context, 9101, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true).build();
            // With notifications disabled nothing is posted; any failure while building the notice
            // is only logged.
            if (notificationManager.areNotificationsEnabled()) {
                notificationManager.notify("app-updated", 9101, notification);
            }
        } catch (Exception error) {
            Log.w("AppUpdate", "updated notice failed", error);
        }
    }
}
