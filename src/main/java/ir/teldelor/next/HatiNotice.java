/*
 * Builds the hati chat notifications. base() is the shared builder on the "native-transfer"
 * channel whose tap opens the chat, and HatiService also uses it for its foreground notice. show()
 * posts the current HatiStore status with an inline reply action that broadcasts to WidgetActions.
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** The hati notice and its reply button. */
final class HatiNotice {
    /** Opens the chat. */
    static PendingIntent open(Context context) {
        return NativeWidgets.chatOpen(context, 5090, false, false);
    }

    static Notification.Builder base(Context context, String content) {
        Notices.channels(context);
        return new Notification.Builder(context, "native-transfer")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(L.t("هاتی"))
                .setContentText(content)
                .setContentIntent(open(context))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true);
    }

    static void show(Context context) {
        JSONObject state = HatiStore.get(context);
        // Nothing is shown when the stored conversation has no owner or belongs to a different
        // session than SessionStore.id.
        if (state.optString("owner").isEmpty() || !state.optString("owner").equals(SessionStore.id(context))) {
            return;
        }
        String content = HatiStore.status(state);
        Notification.Builder notice = base(context, content)
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setAutoCancel(true);
        // FLAG_MUTABLE is needed so the system can add the RemoteInput reply text to this intent;
        // the data URI is specific to the conversation id.
        PendingIntent action = PendingIntent.getBroadcast(context, 5092, new Intent(context, WidgetActions.class)
                .setAction("hati-reply").setData(Uri.parse("example-widget://reply/" + state.optString("id")))
                .putExtra("owner", state.optString("owner")).putExtra("id", state.optString("id")),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notice.addAction(new Notification.Action.Builder(null, L.t("پاسخ"), action)
                .addRemoteInput(new RemoteInput.Builder("reply").setLabel(L.t("به هاتی بگو…")).build())
                .setAllowGeneratedReplies(false).build());
        try {
            // Fixed id 5090, so each show replaces the previous notice; a SecurityException from
            // notify is swallowed.
            context.getSystemService(NotificationManager.class).notify(5090, notice.build());
        } catch (SecurityException ignored) {
        }
    }

}
