package ir.teldelor.next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local workspace on the local channel, offline sync, the archive and media. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private Context app;
    private String token;

    @Before public void start() throws Exception {
        Host.fresh();
        Host.online();
        app = Host.app();
        token = Host.signIn();
    }

    /** What another device does on the same account: an operation straight to the backend. */
    private JSONObject elsewhere(JSONObject operation) throws Exception {
        return Host.http("POST", NativeApi.ORIGIN + "/api/mobile/operations", operation.put("op_id", java.util.UUID.randomUUID().toString()).toString(),
                "Authorization", "Bearer " + token, "Content-Type", "application/json").json();
    }

    private JSONObject row(String id) throws Exception { return OfflineStore.get(app).find("account-1", id); }

    /** The page's message on the local channel, as account-1's page sends it, and the answer. */
    private static JSONObject local(Host.Page page, JSONObject message) throws Exception {
        return new JSONObject(page.post("local", message.put("request", "r").put("owner", "account-1")));
    }

    /** The archive's run, as the app schedules it, to its end. */
    private void archive() throws Exception {
        // A run that the launch queued ends first, and the new run reads what the test wrote since.
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(app);
        Host.until(() -> work.getWorkInfosForUniqueWork("phone-archive-account-1").get().stream().allMatch(info -> info.getState().isFinished()));
        WidgetState.preferences(app).edit().remove("archive_requested").remove("archive_state").apply();
        PhoneArchiveWorker.schedule(app);
        Host.until(() -> "complete".equals(WidgetState.preferences(app).getString("archive_state", "")));
    }

    // ---- local workspace ----

    @Test public void localChannelServesTheWorkspaceAndExportsToThePickedFile() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.Page page = new Host.Page(LocalServer.get(activity));
        assertEquals("account-1", local(page, new JSONObject().put("action", "status")).getJSONObject("value").getString("owner"));
        assertEquals("Sara", local(page, new JSONObject().put("action", "me")).getJSONObject("value").getString("name"));
        JSONObject saved = local(page, new JSONObject().put("action", "save").put("kind", "note").put("client", "c1")
                .put("changes", new JSONObject().put("title", "Groceries").put("user_text", "milk and bread"))).getJSONObject("value");
        String key = saved.getString("_phone_local_id");
        assertEquals("Groceries", local(page, new JSONObject().put("action", "detail").put("key", key)).getJSONObject("value").getString("title"));
        String resolved = local(page, new JSONObject().put("action", "resolve").put("key", key)).getString("value");
        assertTrue("the server's id once it has one", resolved.equals(key) || resolved.equals(row(key).getString("remote_id")));
        String found = local(page, new JSONObject().put("action", "search").put("query", "MILK")).getJSONArray("value").getString(0);
        assertTrue(found.equals(key) || found.equals(row(key).getString("remote_id")));
        JSONObject snapshot = local(page, new JSONObject().put("action", "snapshot")).getJSONObject("value");
        assertEquals("milk and bread", snapshot.getJSONArray("notes").getJSONObject(0).getString("preview_text"));
        local(page, new JSONObject().put("action", "save").put("kind", "note").put("client", "c2")
                .put("changes", new JSONObject().put("title", "Drinks").put("user_text", "tea/coffee")));
        assertEquals(1, local(page, new JSONObject().put("action", "search").put("query", "tea/coffee")).getJSONArray("value").length());
        assertEquals("a field's name is no match", 0, local(page, new JSONObject().put("action", "search").put("query", "user_text")).getJSONArray("value").length());
        assertEquals("Unsupported offline edit", "LOCAL_UNAVAILABLE", local(page, new JSONObject().put("action", "save").put("kind", "note")
                .put("changes", new JSONObject().put("owner", "me"))).getString("error"));
        local(page, new JSONObject().put("action", "cache").put("path", "/api/memory").put("value", new JSONObject().put("likes", "tea")));
        assertEquals("tea", local(page, new JSONObject().put("action", "cached").put("path", "/api/memory")).getJSONObject("value").getString("likes"));
        assertEquals("LOCAL_UNAVAILABLE", local(page, new JSONObject().put("action", "folder-delete").put("name", "None")).getString("error"));
        assertEquals("account-1", local(page, new JSONObject().put("action", "sync")).getJSONObject("value").getString("owner"));
        assertEquals("ACCOUNT_CHANGED", new JSONObject(page.post("local", new JSONObject().put("action", "snapshot")
                .put("owner", "someone-else"))).getString("error"));

        byte[] content = "سلام، این خروجی است".getBytes(StandardCharsets.UTF_8);
        String export = local(page, new JSONObject().put("action", "export-begin").put("name", "notes.txt")
                .put("mime", "text/plain; charset=utf-8").put("bytes", content.length)).getJSONObject("value").getString("id");
        assertEquals(content.length, local(page, new JSONObject().put("action", "export-append").put("id", export).put("offset", 0)
                .put("data", Base64.encodeToString(content, Base64.NO_WRAP))).getInt("value"));
        local(page, new JSONObject().put("action", "export-finish").put("id", export));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("notes.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://documents/notes.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        activity.onActivityResult(54, Activity.RESULT_OK, new Intent().setData(chosen));
        Host.until(() -> written.size() == content.length);
        assertArrayEquals(content, written.toByteArray());
        page.close();
    }

    @Test public void localConversationGivesTheArchivedTurnsMessagesInOrder() throws Exception {
        for (String text : new String[] { "first words", "then three words" }) {
            HatiStore.begin(app, text, false);
            HatiService.start(app);
            Host.services();
            Host.answered();
        }
        archive();
        Host.Page page = new Host.Page(LocalServer.get(Host.launch().get()));
        JSONArray messages = local(page, new JSONObject().put("action", "conversation")
                .put("key", HatiStore.get(app).getString("conversation_id"))).getJSONObject("value").getJSONArray("messages");
        page.close();
        java.util.List<String> said = new java.util.ArrayList<>();
        for (int i = 0; i < messages.length(); i++) said.add(messages.getJSONObject(i).getString("content"));
        assertEquals(java.util.List.of("first words", "شنیدم، 2 واژه: first words", "then three words", "شنیدم، 3 واژه: then three words"), said);
    }

    @Test public void aFolderRenamedOfflineIsListedOnceUnderItsNewName() throws Exception {
        Host.Page page = new Host.Page(LocalServer.get(Host.launch().get()));
        String key = local(page, new JSONObject().put("action", "save").put("kind", "folder")
                .put("changes", new JSONObject().put("name", "Work"))).getJSONObject("value").getString("_phone_local_id");
        OfflineSync.sync(app, "account-1");
        archive();
        assertEquals("Work", PhoneCache.get(app).rows("account-1", "folders").getJSONObject(0).getString("name"));
        local(page, new JSONObject().put("action", "save").put("kind", "folder").put("key", key)
                .put("changes", new JSONObject().put("name", "Home")));
        JSONArray folders = local(page, new JSONObject().put("action", "snapshot")).getJSONObject("value").getJSONArray("folders");
        page.close();
        assertEquals(1, folders.length());
        assertEquals("Home", folders.getJSONObject(0).getString("name"));
    }

    // ---- offline sync ----

    @Test public void localEditsArePushedAndTheServersArePulled() throws Exception {
        String local = OfflineStore.get(app).save("account-1", "reminder", null,
                new JSONObject().put("title", "Renew passport").put("due_date", "2027-01-10"), false);
        JSONObject theirs = elsewhere(new JSONObject().put("kind", "note").put("action", "create").put("id", "")
                .put("base_revision", 0).put("changes", new JSONObject().put("title", "From the laptop")));
        OfflineSync.changed(app);
        Host.until(() -> !row(local).getString("remote_id").isEmpty() && row(theirs.getString("id")) != null
                && InstalledWorkspace.status(app).getBoolean("remindersSynced"));
        assertEquals(1, row(local).getLong("revision"));
        assertEquals("", row(local).getString("status"));
        assertEquals("From the laptop", row(theirs.getString("id")).getJSONObject("data").getString("title"));
    }

    @Test public void aConflictAndARejectedEditAreKept() throws Exception {
        String local = OfflineStore.get(app).save("account-1", "reminder", null, new JSONObject().put("title", "Pay rent"), false);
        OfflineSync.sync(app, "account-1");
        String remote = row(local).getString("remote_id");
        elsewhere(new JSONObject().put("kind", "reminder").put("action", "edit").put("id", remote).put("base_revision", 1)
                .put("changes", new JSONObject().put("title", "Pay rent today")));
        OfflineStore.get(app).save("account-1", "reminder", local, new JSONObject().put("title", "Pay rent tomorrow"), false);
        String rejected = OfflineStore.get(app).save("account-1", "reminder", null, new JSONObject().put("title", "x".repeat(600)), false);
        OfflineSync.sync(app, "account-1");
        assertEquals("conflict", row(local).getString("status"));
        assertEquals("Pay rent today", new JSONObject(row(local).getString("conflict")).getString("title"));
        assertEquals("Pay rent tomorrow", row(local).getJSONObject("data").getString("title"));
        assertEquals("Title too long", row(rejected).getString("conflict"));
        assertEquals(2, InstalledWorkspace.status(app).getInt("needsReview"));
    }

    // ---- archive and media ----

    /** A voice note made as the app uploads one, so the archive holds a note with its audio. */
    private String uploaded(byte[] audio) throws Exception {
        java.io.File file = java.io.File.createTempFile("voice", ".m4a");
        java.nio.file.Files.write(file.toPath(), audio);
        return NativeApi.upload("/api/upload-audio", token, file, new java.util.LinkedHashMap<>(Map.of("recording_id",
                "rec_" + System.nanoTime() + "_abcdef", "duration", "2", "title", "Voice")), "fa").getString("audio_path");
    }

    @Test public void archiveFillsThePhoneCacheWithItsMedia() throws Exception {
        byte[] audio = new byte[40_000];
        new java.util.Random(7).nextBytes(audio);
        String name = uploaded(audio);
        archive();
        JSONArray notes = PhoneCache.get(app).rows("account-1", "notes");
        boolean listed = false;
        for (int i = 0; i < notes.length(); i++) listed |= name.equals(notes.getJSONObject(i).optString("audio_path"));
        assertTrue(listed);
        JSONObject media = PhoneCache.get(app).media("account-1", "/api/audio/" + name);
        assertEquals(audio.length, media.getLong("bytes"));
        assertArrayEquals(audio, java.nio.file.Files.readAllBytes(new java.io.File(media.getString("file")).toPath()));

        MainActivity activity = Host.launch().get();
        LocalServer server = LocalServer.get(activity);
        Host.Page page = new Host.Page(server);
        JSONArray archived = local(page, new JSONObject().put("action", "archive").put("section", "notes")).getJSONArray("value");
        assertEquals(notes.length(), archived.length());
        page.close();
        Host.Response part = Host.http("GET", server.base() + "/api/audio/" + name, null,
                "Cookie", "fk_k=" + server.secret(), "Range", "bytes=100-199");
        assertEquals(206, part.status);
        assertEquals("bytes 100-199/" + audio.length, part.header("Content-Range"));
        assertEquals(416, Host.http("GET", server.base() + "/api/audio/" + name, null,
                "Cookie", "fk_k=" + server.secret(), "Range", "bytes=" + audio.length + "-").status);
    }

    @Test public void prefetchedMediaIsServedWithByteRanges() throws Exception {
        byte[] audio = new byte[30_000];
        new java.util.Random(9).nextBytes(audio);
        String name = uploaded(audio);
        LocalServer server = LocalServer.get(app);
        assertEquals(204, Host.http("POST", server.base() + "/__native/media-prefetch", "[\"/api/audio/" + name + "\"]",
                "X-FK", server.secret()).status);
        Host.until(() -> MediaCache.get(app, "/api/audio/" + name) != null);
        Host.Response tail = Host.http("GET", server.base() + "/api/audio/" + name, null,
                "Cookie", "fk_k=" + server.secret(), "Range", "bytes=-10");
        assertEquals(206, tail.status);
        assertEquals("bytes " + (audio.length - 10) + "-" + (audio.length - 1) + "/" + audio.length, tail.header("Content-Range"));
        assertEquals(416, Host.http("GET", server.base() + "/api/audio/" + name, null,
                "Cookie", "fk_k=" + server.secret(), "Range", "bytes=" + (audio.length + 5) + "-").status);
    }
}
