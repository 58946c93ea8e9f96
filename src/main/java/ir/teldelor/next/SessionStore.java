package ir.teldelor.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The signed-in account (token, id, name, email), kept in app-private preferences. An empty id
 * means signed out.
 */
final class SessionStore {
    /**
     * Bumped by every sign-in, token sync and sign-out, so a late result that took an older value
     * gives up.
     */
    static final AtomicInteger generation = new AtomicInteger();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    static String id(Context context) { return prefs(context).getString("id", ""); }

    static JSONObject read(Context context) {
        JSONObject session = new JSONObject();
        try {
            for (String key : new String[] { "token", "id", "name", "email" })
                session.put(key, prefs(context).getString(key, ""));
        } catch (Exception ignored) {}
        return session;
    }

    /** A generation that is no longer current means a newer sign-in or sign-out won; nothing is saved. */
    static synchronized void saveCurrent(Context context, String token, JSONObject me, int generation) {
        if (generation != SessionStore.generation.get()) return;
        prefs(context).edit().putString("token", token).putString("id", me.optString("id"))
                .putString("name", me.optString("name")).putString("email", me.optString("email")).commit();
    }

    /** Signs out; the web cookie token goes too, so it cannot sign the page in again. */
    static synchronized void clear(Context context) {
        generation.incrementAndGet();
        prefs(context).edit().clear().commit();
        WebCookies.set(context, "");
    }

    /** The value of the session cookie in a Cookie header, or "". */
    static String cookieToken(String cookieHeader) {
        if (cookieHeader == null) return "";
        for (String part : cookieHeader.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(WebCookies.NAME + "=")) return trimmed.substring(WebCookies.NAME.length() + 1).trim();
        }
        return "";
    }

    /** A worker saw a 401: the account must sign in again. */
    static void authNeeded(Context context) {
        WidgetState.preferences(context).edit().putBoolean("phone_auth_needed", true).apply();
    }
}
