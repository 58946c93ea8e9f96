package ir.teldelor.next;

import android.content.Context;

import org.json.JSONObject;

/** The pending sign-in request, kept in app-private storage until the sign-in ends. */
final class SecurePayload {
    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("secure-payload", Context.MODE_PRIVATE);
    }

    static void save(Context context, JSONObject payload) {
        prefs(context).edit().putString("payload", payload.toString()).commit();
    }

    /** {} when nothing is kept or what is kept cannot be read. */
    static JSONObject read(Context context) {
        try { return new JSONObject(prefs(context).getString("payload", "{}")); }
        catch (Exception unreadable) { return new JSONObject(); }
    }

    static void clear(Context context) { prefs(context).edit().remove("payload").commit(); }
}
