/*
 * Stores per-owner widget state as one JSON object in an app-private file, plus widget UI settings
 * in shared preferences. owned filters read results to one owner, and patch rewrites the whole
 * file atomically, then bumps a counter that revision exposes. The static synchronized methods
 * share one class lock, so reads and patches within one process never interleave.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class WidgetState {
    /**
     * Counts committed patches; it is not persisted, so it restarts at zero with the process.
     */
    private static final AtomicLong changes = new AtomicLong();

    static long revision() { return changes.get(); }

    private static File file(Context context) { return new File(context.getFilesDir(), "widget-state-v1.json"); }

    /**
     * Any failure, such as a missing, malformed or oversize file, yields an empty object.
     */
    static synchronized JSONObject read(Context context) {
        try (InputStream in = new AtomicFile(file(context)).openRead()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096]; int count;
            while ((count = in.read(bytes)) != -1) {
                // Refuse state files larger than 2 MiB.
                if (data.size() + count > 2 * 1024 * 1024) throw new IOException();
                data.write(bytes, 0, count);
            }
            return new JSONObject(data.toString("UTF-8"));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static synchronized JSONObject owned(Context context, String owner) {
        JSONObject state = read(context);
        // A null, empty or non-matching owner gets a fresh empty object, never another owner's
        // data.
        return owner == null || owner.isEmpty() || !owner.equals(state.optString("owner")) ? new JSONObject() : state;
    }

    static synchronized JSONObject patch(Context context, String owner, Object... values) throws Exception {
        if (owner == null || owner.isEmpty() || !owner.equals(SessionStore.id(context))) throw new SecurityException("Owner changed");
        // Starting from owned means a new owner discards the previous owner's fields instead of
        // merging them.
        JSONObject state = owned(context, owner);
        state.put("owner", owner);
        // values alternate key and value, so patch(c, id, "draft", "hi") stores draft=hi.
        for (int i = 0; i < values.length; i += 2) state.put(String.valueOf(values[i]), values[i + 1]);
        AtomicFile target = new AtomicFile(file(context));
        FileOutputStream out = null;
        try {
            out = target.startWrite();
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            target.finishWrite(out);
        } catch (Exception failure) {
            // failWrite drops the partial write so the last committed file survives, and the
            // counter stays unchanged.
            if (out != null) target.failWrite(out);
            throw failure;
        }
        changes.incrementAndGet();
        return state;
    }

    static String draft(Context context, String owner) { return owned(context, owner).optString("draft"); }

    static SharedPreferences preferences(Context context) { return context.getSharedPreferences("native-widget-ui", Context.MODE_PRIVATE); }
    static String language(Context context) { return RecordingPolicy.language(preferences(context).getString("language", "fa")); }
    /**
     * The speech language falls back to the UI language when unset.
     */
    static String speechLanguage(Context context) { return RecordingPolicy.language(preferences(context).getString("speech_language", language(context))); }
    static String lastRecording(Context context) { return preferences(context).getString("last_recording", ""); }
    static void rememberRecording(Context context, String id) {
        if (RecordingPolicy.validId(id)) preferences(context).edit().putString("last_recording", id).apply();
    }
}
