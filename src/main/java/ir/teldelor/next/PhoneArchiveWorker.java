/*
 * Builds an offline copy of the signed-in owner's account on the phone. doWork pages through each
 * archive section and stores the pages in PhoneCache. It gathers media and document paths from the
 * page JSON, downloads each one into app storage, and then caches a few account and settings
 * responses. Progress is recorded in WidgetState preferences as receiving, complete or incomplete.
 * The session owner is checked again and again, and the run ends quietly once it changes.
 * onStopped interrupts the thread that doWork saves in running.
 */
package ir.teldelor.next;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PhoneArchiveWorker extends Worker {
    /**
     * Written by doWork on its worker thread and read by onStopped on another thread, hence
     * volatile; null when no run is active.
     */
    private volatile Thread running;

    public PhoneArchiveWorker(@NonNull Context context, @NonNull WorkerParameters params) { super(context, params); }
    // Enqueues an archive run for the signed-in owner, at most once every 15 minutes per owner.
    static void schedule(Context c) {
        // The throttle remembers only the last requested owner, so a request for a different owner
        // always goes through, for example after switching accounts.
        String owner = SessionStore.id(c); if (owner.isEmpty()) return; long now = System.currentTimeMillis(); if (owner.equals(WidgetState.preferences(c).getString("archive_requested_owner", "")) && now - WidgetState.preferences(c).getLong("archive_requested", 0) < 900000L) return;
        // The timestamp is saved before enqueueing, and KEEP leaves an already pending unique
        // request for this owner in place rather than replacing it.
        WidgetState.preferences(c).edit().putString("archive_requested_owner", owner).putLong("archive_requested", now).apply(); WorkManager.getInstance(c).enqueueUniqueWork("phone-archive-" + owner, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(PhoneArchiveWorker.class).setInputData(new Data.Builder().putString("owner", owner).build())
            .addTag("phone-owner-" + owner).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).build());
    }
    @Override public void onStopped() {
        Thread thread = running;
        // Reads running once into a local, so a concurrent reset to null in doWork's finally
        // cannot change the thread between these two calls.
        NativeApi.cancel(thread);
        if (thread != null) thread.interrupt();
    }

    /**
     * Maps two path forms onto their download endpoints and returns anything else unchanged. For
     * example, "/uploads/a.png" drops its 9-character "/uploads/" prefix to become
     * "/api/media/a.png", and "/api/documents/abc/file" splits into ["", "api", "documents",
     * "abc", "file"], so index 3 gives "/api/mobile/document/abc".
     */
    static String canonicalPath(String value) { return value != null && value.matches("/uploads/[A-Za-z0-9_.-]+") ? "/api/media/" + value.substring(9) : value != null && value.matches("/api/documents/[-A-Za-z0-9_]+/file") ? "/api/mobile/document/" + value.split("/")[3] : value; }
    /**
     * The character classes allow dots, so "/api/media/.." would match the pattern; the separate
     * ".." check rejects it.
     */
    static boolean mediaPath(String value) { return value != null && (value.matches("/api/media/[A-Za-z0-9_.-]+") || value.matches("/api/audio/[A-Za-z0-9_.-]+") || value.matches("/api/mobile/document/[-A-Za-z0-9_]+")) && !value.contains(".."); }
    // Collects downloadable media paths from archive JSON, including JSON embedded in strings.
    static void paths(Object value, Set<String> out) throws Exception {
        // A literal "null" string is treated as absent, just like a JSON null.
        if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; String audio = object.isNull("audio_path") ? "" : object.optString("audio_path"); if (!audio.isEmpty() && !audio.equals("null")) { String path = "/api/audio/" + audio; if (mediaPath(path)) out.add(path); }
            // Only these keys are followed into, so any media path under another key is not
            // collected.
            Iterator<String> keys = object.keys(); while (keys.hasNext()) { String key = keys.next(); if (key.matches("image_paths|image_urls|attachments|filename|url|image_url|image|images|media|files")) paths(object.get(key), out); }
        } else if (value instanceof JSONArray) { JSONArray array = (JSONArray) value; for (int i = 0; i < array.length(); i++) paths(array.get(i), out); }
        else if (value instanceof String) { String text = (String) value; if (text.startsWith(NativeApi.ORIGIN)) text = text.substring(NativeApi.ORIGIN.length());
            text = canonicalPath(text);
            // Bare image filenames without dots, such as "abc.jpg", become "/api/media/abc.jpg".
            // Strings that look like JSON and are under 8 MiB are parsed and searched recursively,
            // and any parse failure is ignored.
            if (mediaPath(text)) out.add(text); else if (text.matches("[A-Za-z0-9_-]+\\.(?:png|jpg|jpeg|webp|gif|heic|avif|bmp|svg)")) out.add("/api/media/" + text); else if ((text.startsWith("[") || text.startsWith("{")) && text.length() < 8 * 1024 * 1024) try { paths(new JSONTokener(text).nextValue(), out); } catch (JSONException ignored) {}
        }
    }
    // Downloads into a ".part" file and renames it only once the copy is complete.
    static void download(Context c, String owner, String token, String path) throws Exception {
        // Guards against downloading after the session has switched to another owner.
        if (!mediaPath(path) || !owner.equals(SessionStore.id(c))) throw new SecurityException();
        PhoneCache cache = PhoneCache.get(c); JSONObject record = cache.media(owner, path);
        // A cached record counts as done only while its file still has the recorded byte count;
        // otherwise the file is fetched again.
        if (record != null && new File(record.getString("file")).length() == record.getLong("bytes")) return;
        File directory = new File(c.getFilesDir(), "account-media/" + WidgetRenderPolicy.digest(owner)); if (!directory.exists() && !directory.mkdirs()) throw new IOException("Media storage unavailable");
        // Files are stored under per-owner and per-path digests, so the file names carry no raw
        // path. Because redirects are not followed, a redirect response fails the status check
        // below.
        File file = new File(directory, WidgetRenderPolicy.digest(path)), part = new File(directory, file.getName() + ".part"); HttpURLConnection connection = (HttpURLConnection) new URL(NativeApi.ORIGIN + path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20000); connection.setReadTimeout(30000); connection.setRequestProperty("Authorization", "Bearer " + token);
        // Each chunk aborts on interrupt or owner change, and needs 64 MiB (67108864 bytes) of
        // free space beyond its own size. A Content-Length of -1 (unknown) skips the length check,
        // and the sync runs before the rename so the committed file is already on disk.
        try { int status = connection.getResponseCode(); if (status != 200) throw new NativeApi.Failure(status, "File backup incomplete"); long expected = connection.getContentLengthLong(); long total = 0; try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted() || !owner.equals(SessionStore.id(c))) throw new InterruptedIOException(); if (directory.getUsableSpace() < read + 67108864L) throw new IOException("Not enough phone storage for a complete media copy"); output.write(buffer, 0, read); total += read; } output.getFD().sync(); } if (expected >= 0 && total != expected) throw new IOException("Incomplete file");
            // The finally block removes a leftover .part file whenever the rename did not happen.
            if (!part.renameTo(file)) throw new IOException("Media commit failed"); cache.media(owner, path, file.getAbsolutePath(), connection.getContentType() == null ? "application/octet-stream" : connection.getContentType(), total); } finally { connection.disconnect(); if (part.exists()) part.delete(); }
    }
    @NonNull @Override public Result doWork() {
        // A missing or stale owner returns success rather than retry, so a request for a
        // signed-out account simply ends.
        Context application = getApplicationContext(); String owner = getInputData().getString("owner"); if (owner == null || owner.isEmpty() || !owner.equals(SessionStore.id(application))) return Result.success();
        try { running = Thread.currentThread(); String token = SessionStore.read(application).optString("token"); PhoneCache cache = PhoneCache.get(application); JSONObject first = NativeApi.json("/api/mobile/archive", token, "GET", null); if (!owner.equals(first.getString("owner"))) throw new SecurityException();
            WidgetState.preferences(application).edit().putString("archive_owner", owner).putString("archive_state", "receiving").apply(); JSONArray sections = first.getJSONArray("sections"); Set<String> media = new LinkedHashSet<>(); Map<String, String> documentNames = new HashMap<>();
            // A LinkedHashSet drops duplicate paths and keeps their discovery order. Document
            // names fall back from title to filename to "document".
            for (int index = 0; index < sections.length(); index++) { String section = sections.getString(index); String generation = UUID.randomUUID().toString(); String after = ""; do { if (!owner.equals(SessionStore.id(application))) return Result.success(); JSONObject page = NativeApi.json("/api/mobile/archive?section=" + Uri.encode(section) + "&after=" + Uri.encode(after), token, "GET", null); if (!owner.equals(page.getString("owner"))) throw new SecurityException(); JSONArray items = page.getJSONArray("items"); paths(items, media); if (section.equals("documents")) for (int item = 0; item < items.length(); item++) { String documentPath = "/api/mobile/document/" + items.getJSONObject(item).optString("id"); if (mediaPath(documentPath)) { media.add(documentPath); documentNames.put(documentPath, items.getJSONObject(item).optString("title", items.getJSONObject(item).optString("filename", "document"))); } }
                // Each section pass gets a new generation id, which is passed with every page and
                // then to finish once the page reports complete. A next cursor that equals the
                // current one throws, so the run retries instead of looping forever.
                cache.page(owner, section, items, generation); if (page.getBoolean("complete")) { cache.finish(owner, section, generation); break; } String next = page.getString("next"); if (next.equals(after)) throw new IOException("Non-progressing archive"); after = next; } while (true); }
            for (String path : media) { download(application, owner, token, path); if (documentNames.containsKey(path)) cache.mediaName(owner, path, documentNames.get(path)); }
            // The owner is checked again after each network read, so a response for a replaced
            // session is never cached under the old owner.
            for (String key : new String[] { "/api/auth/me", "/api/memory", "/api/memory/scopes", "/api/digest-settings", "/api/push/settings" }) { Object value = NativeApi.readValue(key, token); if (!owner.equals(SessionStore.id(application))) return Result.success(); cache.put(owner, key, value); } if (!owner.equals(SessionStore.id(application))) return Result.success(); WidgetState.preferences(application).edit().putString("archive_state", "complete").putLong("archive_synced", System.currentTimeMillis()).apply(); return Result.success(); }
        catch (Exception error) { if (owner.equals(SessionStore.id(application))) WidgetState.preferences(application).edit().putString("archive_owner", owner).putString("archive_state", "incomplete").apply(); if (error instanceof NativeApi.Failure && ((NativeApi.Failure) error).status == 401) { SessionStore.authNeeded(application); return Result.failure(); } return Result.retry(); } finally { running = null; } }
}
