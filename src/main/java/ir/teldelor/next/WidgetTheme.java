/*
 * Resolves widget colors and motion flags from shared preferences, falling back to one of four
 * built-in palettes chosen by the pro and light flags. sync writes those preferences from a JSON
 * payload, so a WidgetTheme built afterwards picks up the change.
 */
package ir.teldelor.next;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONObject;

final class WidgetTheme {
    final boolean light, pro, reduce;
    final int bg, surface, fg, muted, art, acc, onAcc, tint;

    WidgetTheme(Context context) {
        SharedPreferences prefs = WidgetState.preferences(context);
        L.load(context);
        light = prefs.getBoolean("light", false);
        pro = prefs.getBoolean("pro", false);
        // Motion is reduced when the user asked for it or when the system animator scale is off.
        reduce = prefs.getBoolean("reduce", false) || !ValueAnimator.areAnimatorsEnabled();
        // Each default reads as pro ? (light ? A : B) : (light ? C : D).
        bg = prefs.getInt("bg", pro ? light ? 0xFFF6F0E8 : 0xFF16131A : light ? 0xFFF3F2EE : 0xFF0C0C0C);
        surface = prefs.getInt("surface", pro ? light ? 0xFFF1E9DE : 0xFF2A2530 : light ? 0xFFEBEAE5 : 0xFF1E1E1E);
        fg = prefs.getInt("fg", pro ? light ? 0xFF2A2420 : 0xFFF4EDE7 : light ? 0xFF111110 : 0xFFF2F1EC);
        muted = prefs.getInt("muted", pro ? light ? 0xFF675D55 : 0xFFB3A9B5 : light ? 0xFF5C5B56 : 0xFFA3A29C);
        // Artwork follows the foreground color unless overridden.
        art = prefs.getInt("art", fg);
        acc = prefs.getInt("acc", pro ? light ? 0xFFF07A55 : 0xFFFF9A76 : light ? 0xFFE3400B : 0xFFFF4D1A);
        onAcc = prefs.getInt("onAcc", pro ? light ? 0xFF2A2420 : 0xFF16131A : light ? 0xFFFFFFFF : 0xFF0C0C0C);
        // Outside pro mode the tint defaults to the default surface color.
        tint = prefs.getInt("tint", pro ? light ? 0xFFE4DCFB : 0xFF362F55 : light ? 0xFFEBEAE5 : 0xFF1E1E1E);
    }

    static void sync(Context context, JSONObject payload) {
        SharedPreferences.Editor editor = WidgetState.preferences(context).edit();
        // Notifications are only touched when the payload names them; the other flags become false
        // when absent.
        if (payload.has("notifications")) editor.putBoolean("notifications", payload.optBoolean("notifications", true));
        editor.putBoolean("pro", payload.optBoolean("pro")).putBoolean("light", payload.optBoolean("light"))
                .putBoolean("reduce", payload.optBoolean("reduce")).putString("language", RecordingPolicy.language(payload.optString("language")));
        for (String key : new String[]{"bg", "surface", "fg", "muted", "art", "acc", "onAcc", "tint"}) {
            String value = payload.optString(key);
            // Only #RRGGBB is accepted; "#FF4D1A" becomes opaque 0xFFFF4D1A, while anything else
            // removes the key so the constructor falls back to the palette default.
            if (value.matches("#[0-9a-fA-F]{6}")) editor.putInt(key, Color.parseColor(value));
            else editor.remove(key);
        }
        editor.apply();
        L.set(RecordingPolicy.language(payload.optString("language")));
    }
}
