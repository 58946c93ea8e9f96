package ir.teldelor.next;

import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.widget.RemoteViews;

/** The app's typeface, for views drawn in code and for notification text. */
final class PhoneText {
    private static volatile Typeface regular, bold;

    static Typeface face(Context context, boolean heavy) {
        Typeface face = heavy ? bold : regular;
        if (face != null) return face;
        face = context.getResources().getFont(heavy ? R.font.peyda_semibold : R.font.peyda);
        if (heavy) bold = face; else regular = face;
        return face;
    }

    /** Shows the title and body in the app's typeface inside the system's notification frame. */
    static void apply(Context context, Notification.Builder builder, String title, String body) {
        SpannableStringBuilder text = new SpannableStringBuilder(title == null ? "" : title);
        text.setSpan(new TypefaceSpan(face(context, true)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (body != null && !body.isEmpty()) {
            int start = text.length();
            text.append('\n').append(body);
            text.setSpan(new TypefaceSpan(face(context, false)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_text);
        views.setTextViewText(R.id.notification_text, text);
        builder.setCustomContentView(views).setCustomBigContentView(views)
                .setStyle(new Notification.DecoratedCustomViewStyle());
    }
}
