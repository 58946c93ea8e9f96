/*
 * Keeps the web session cookie token in private SharedPreferences, fills it from observed request
 * and response headers, and rebuilds a Cookie header from it.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

final class WebCookies {
    static final String NAME = "teldelor_session";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("web-cookies", Context.MODE_PRIVATE);
    }

    static String header(Context context) {
        String token = prefs(context).getString("token", "");
        // An empty token gives an empty header; otherwise token V yields teldelor_session=V.
        return token.isEmpty() ? "" : NAME + "=" + token;
    }

    static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    static void set(Context context, String token) {
        // Writes only on change, so repeated requests with the same cookie cause no preference
        // write.
        if (!token.equals(token(context))) {
            prefs(context).edit().putString("token", token).apply();
        }
    }

    static void observeRequest(Context context, String cookieHeader) {
        if (cookieHeader == null) return;
        String token = SessionStore.cookieToken(cookieHeader);
        if (!token.isEmpty()) set(context, token);
    }

    static void observeResponse(Context context, List<String> cookies) {
        if (cookies == null) return;
        for (String cookie : cookies) {
            if (cookie == null || !cookie.trim().startsWith(NAME + "=")) continue;
            // For "teldelor_session=V; Path=/" the value is V: the name prefix is cut and
            // everything from the first semicolon dropped.
            String value = cookie.trim().substring(NAME.length() + 1).split(";", 2)[0].trim();
            String lower = cookie.toLowerCase(Locale.ROOT);
            // Max-Age=0 or an epoch expiry is a deletion and clears the stored token; a new value
            // is stored only if it is 30 to 4096 letters, digits, underscores, dots or hyphens.
            if (value.isEmpty() || lower.contains("max-age=0")
                    || lower.contains("expires=thu, 01 jan 1970")) value = "";
            else if (!value.matches("[A-Za-z0-9_.-]{30,4096}")) {
                // A malformed value keeps the stored token.
                value = token(context);
            }
            set(context, value);
        }
    }
}
