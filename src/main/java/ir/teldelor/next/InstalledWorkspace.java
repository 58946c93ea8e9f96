/*
 * Answers local workspace requests from on-device data, without the network, and reports sync
 * state. handle dispatches on the message's action and replies with the echoed request id and a
 * value. It draws on OfflineStore rows (local edits with data, revision, status and local_id),
 * PhoneCache copies of server data and WidgetState preferences. Only status may be asked without
 * naming the signed-in owner. Every other action must match that owner before and after the work,
 * so a result produced across an account switch is refused with a SecurityException. view turns a
 * stored row into the object sent back.
 */
package ir.teldelor.next;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstalledWorkspace {
    /**
     * Joins the owner, three sync timestamps and the pending count with colons, so a change to any
     * of them changes the string. For example, owner u1 with nothing synced and 2 pending edits
     * gives u1:0:0:0:2.
     */
    static String stamp(Context context) {
        String owner = SessionStore.id(context);
        return owner + ":" +
                WidgetState.preferences(context).getLong("phone_changed", 0L) + ":" +
                WidgetState.preferences(context).getLong("phone_synced", 0L) + ":" +
                WidgetState.preferences(context).getLong("archive_synced", 0L) + ":" +
                OfflineStore.get(context).pendingCount(owner);
    }

    /**
     * The sync time and archive state are reported only when the stored owner matches the current
     * one, otherwise 0 and pending. This keeps a previous account's progress from showing.
     * remindersSynced is true once a reminder version string has been stored for this owner.
     */
    static JSONObject status(Context context) throws Exception {
        String owner = SessionStore.id(context);
        return new JSONObject()
                .put("owner", owner)
                .put("connected", OfflineSync.connected(context))
                .put("remindersSynced", !WidgetState.preferences(context).getString("phone_version:" + owner + ":reminder", "").isEmpty())
                .put("pending", OfflineStore.get(context).pendingCount(owner))
                .put("needsReview", OfflineStore.get(context).reviewCount(owner))
                .put("stamp", stamp(context))
                .put("synced", owner.equals(WidgetState.preferences(context).getString("phone_synced_owner", ""))
                        ? WidgetState.preferences(context).getLong("phone_synced", 0L) : 0L)
                .put("archiveSynced", WidgetState.preferences(context).getLong("archive_synced", 0L))
                .put("archiveState", owner.equals(WidgetState.preferences(context).getString("archive_owner", ""))
                        ? WidgetState.preferences(context).getString("archive_state", "pending") : "pending")
                .put("error", WidgetState.preferences(context).getString("phone_error", ""));
    }

    static JSONObject handle(Context context, JSONObject message) throws Exception {
        String action = message.optString("action");
        String owner = SessionStore.id(context);
        JSONObject response = new JSONObject().put("request", message.optString("request"));
        // Status is answered before the owner check, so it also works while signed out.
        if (action.equals("status")) return response.put("value", status(context));

        // An empty session id means nobody is signed in and is rejected like a mismatch.
        if (owner.isEmpty() || !owner.equals(message.optString("owner")))
            throw new SecurityException("Account changed");
        OfflineStore store = OfflineStore.get(context);

        PhoneCache cache = PhoneCache.get(context);
        Object value;
        if (action.equals("me")) {
            value = cache.read(owner, "/api/auth/me");
            // Without a cached profile, a minimal one is built from the session and marked as
            // completed.
            if (value == null) value = new JSONObject().put("id", owner)
                    .put("name", SessionStore.read(context).optString("name"))
                    .put("email", SessionStore.read(context).optString("email"))
                    .put("profile_completed", 1);
        }
        else if (action.equals("snapshot")) {
            JSONObject snapshot = new JSONObject();
            JSONArray acceptedNotes = store.list(owner, "note", false);
            JSONArray reminders = store.list(owner, "reminder", false);
            JSONArray notes = new JSONArray();
            for (int index = 0; index < acceptedNotes.length(); index++) {
                JSONObject note = view(acceptedNotes.getJSONObject(index));
                // Falls back to transcription when user_text is absent. A 500-character text keeps
                // its first 280 characters as the preview.
                String fullText = note.optString("user_text", note.optString("transcription"));
                note.put("preview_text", fullText.substring(0, Math.min(280, fullText.length())));
                // Full text fields are removed so the snapshot carries only previews.
                for (String field : new String[] {"user_text", "transcription", "audio_transcription",
                        "image_text", "summary", "transcript_segments"}) {
                    note.remove(field);
                }
                notes.put(note);
            }
            JSONArray reminderViews = new JSONArray();
            for (int index = 0; index < reminders.length(); index++)
                reminderViews.put(view(reminders.getJSONObject(index)));

            // Pending local folder edits are applied over the cached folders.
            JSONArray folders = cache.rows(owner, "folders");
            JSONArray pendingFolders = store.list(owner, "folder", true);
            // Keying by name keeps the cache order and lets a pending folder with the same name
            // replace the cached one.
            Map<String, JSONObject> namedFolders = new LinkedHashMap<>();
            for (int index = 0; index < folders.length(); index++)
                namedFolders.put(folders.getJSONObject(index).optString("name"), folders.getJSONObject(index));
            for (int index = 0; index < pendingFolders.length(); index++) {
                JSONObject pending = pendingFolders.getJSONObject(index);
                String name = pending.getJSONObject("data").optString("name");
                // The same folder cached under its old name goes, for a rename as for a delete.
                String id = pending.getJSONObject("data").optString("id");
                // Removes cached entries that have the pending row's id but another name.
                namedFolders.values().removeIf(folder -> folder.optString("id").equals(id) && !folder.optString("name").equals(name));
                if (pending.optInt("deleted") == 1) {
                    JSONObject existing = namedFolders.get(name);
                    // A pending delete with empty status leaves in place a same-named folder that
                    // has a different id.
                    if (existing != null && !existing.optString("id")
                            .equals(pending.getJSONObject("data").optString("id")) &&
                            pending.optString("status").isEmpty()) continue;
                    namedFolders.remove(name);
                    // Notes in the deleted folder are shown under General.
                    for (int group = 0; group < notes.length(); group++)
                        if (notes.getJSONObject(group).optString("folder").equals(name))
                            notes.getJSONObject(group).put("folder", "General");
                } else namedFolders.put(name, view(pending));
            }
            JSONArray folderArray = new JSONArray();
            for (JSONObject folder : namedFolders.values()) folderArray.put(folder);
            value = snapshot.put("notes", notes).put("reminders", reminderViews).put("folders", folderArray);
        }
        else if (action.equals("detail") || action.equals("resolve")) {
            JSONObject item = store.find(owner, message.getString("key"));
            // Deleted rows, and rows of a different kind than the one asked for, are answered with
            // JSON null.
            if (item != null && item.optInt("deleted") == 1) item = null;
            if (item != null && message.has("kind") &&
                    !message.optString("kind").equals(item.optString("kind"))) item = null;
            if (item == null) value = JSONObject.NULL;
            else if (action.equals("resolve")) value = item.getString(item.optString("remote_id").isEmpty() ? "local_id" : "remote_id");
            else value = view(item);
        }
        else if (action.equals("folder-delete")) {
            String name = message.getString("name"); String key = "";
            // When several stored folder rows carry the name, the last one wins.
            JSONArray pending = store.list(owner, "folder", false);
            for (int index = 0; index < pending.length(); index++)
                if (pending.getJSONObject(index).getJSONObject("data").optString("name").equals(name))
                    key = pending.getJSONObject(index).getString("local_id");
            if (key.isEmpty()) {
                // A folder known only from the cache is first copied into the store with revision
                // 1, and its server id is used as the key.
                JSONArray folders = cache.rows(owner, "folders");
                for (int index = 0; index < folders.length(); index++) {
                    JSONObject folder = folders.getJSONObject(index);
                    if (folder.optString("name").equals(name)) {
                        folder.put("revision", 1);
                        store.snapshot(owner, "folder", new JSONArray().put(folder), "folder-edit");
                        key = folder.getString("id");
                    }
                }
            }
            if (key.isEmpty()) throw new IllegalArgumentException("Folder not received yet");
            // The name is kept in the changes and the deleted flag is set, then sync is triggered.
            key = store.save(owner, "folder", key, new JSONObject().put("name", name), true);
            OfflineSync.changed(context); value = view(store.find(owner, key));
        }
        else if (action.equals("search")) {
            JSONArray notes = store.list(owner, "note", false);
            JSONArray matches = new JSONArray();
            // Matching ignores case under Locale.ROOT. An empty query matches every note that has
            // at least one field.
            String query = message.optString("query").toLowerCase(Locale.ROOT);
            for (int index = 0; index < notes.length(); index++) {
                JSONObject data = notes.getJSONObject(index).getJSONObject("data");
                // The values are searched as their own text, so field names and escapes never match.
                for (Iterator<String> fields = data.keys(); fields.hasNext(); )
                    if (String.valueOf(data.opt(fields.next())).toLowerCase(Locale.ROOT).contains(query)) {
                        matches.put(data.getString("id"));
                        // Stops at the first matching field so that each note id is listed once.
                        break;
                    }
            }
            value = matches;
        }
        else if (action.equals("save")) {
            String kind = message.getString("kind");
            JSONObject changes = message.optJSONObject("changes"); if (changes == null) changes = new JSONObject();
            // Any kind other than folder or note gets the reminder field list. One field outside
            // the list rejects the whole edit before anything is saved.
            Set<String> allowed = new HashSet<>(Arrays.asList(kind.equals("folder") ? new String[]{"name"} :
                    kind.equals("note") ? new String[]{"title", "user_text", "folder", "starred", "plan_data", "note_type"} :
                            new String[]{"title", "description", "due_date", "due_time", "duration", "remind_before",
                                    "completed", "priority", "tag", "recurrence_rule", "end_date", "has_time", "plan_id", "step_index"}));
            Iterator<String> fields = changes.keys();
            while (fields.hasNext()) if (!allowed.contains(fields.next()))
                throw new IllegalArgumentException("Unsupported offline edit");
            String key = message.optString("key"); String client = message.optString("client"); String saved;
            // A new note that carries a client id is saved through saveCaptured. Other saves with
            // no key pass null to create a row.
            if (key.isEmpty() && kind.equals("note") && !client.isEmpty()) saved = store.saveCaptured(owner, client, changes);
            else saved = store.save(owner, kind, key.isEmpty() ? null : key, changes, message.optBoolean("deleted"));
            OfflineSync.changed(context); value = view(store.find(owner, saved));
        }
        else if (action.equals("cache")) { cache.put(owner, message.getString("path"), message.opt("value")); value = true; }
        else if (action.equals("cached")) value = cache.read(owner, message.getString("path"));
        else if (action.startsWith("export-")) value = PhoneExport.handle(context, owner, action, message);
        else if (action.equals("record")) value = cache.record(owner, message.getString("section"), message.getString("key"));
        else if (action.equals("conversation")) value = cache.conversation(owner, message.getString("key"), message.optString("before"));
        else if (action.equals("archive")) value = cache.rows(owner, message.getString("section"));
        else if (action.equals("sync")) {
            OfflineSync.schedule(context);
            // Force removes archive_requested before the archive worker is scheduled.
            if (message.optBoolean("force"))
                WidgetState.preferences(context).edit().remove("archive_requested").apply();
            PhoneArchiveWorker.schedule(context);
            value = status(context);
        }
        else throw new IllegalArgumentException("Unknown local operation");

        // Rechecked after the work, because the account may have changed while the action ran.
        if (!owner.equals(SessionStore.id(context)))
            throw new SecurityException("Account changed");
        // A null value becomes JSON null so the value key is always present.
        return response.put("value", value == null ? JSONObject.NULL : value);
    }

    static JSONObject view(JSONObject row) throws Exception {
        // The data is parsed from its string form into a new object, so the changes below do not
        // touch the stored row. Text notes also get user_text as their transcription.
        JSONObject item = new JSONObject(row.getJSONObject("data").toString());
        if (item.optString("note_type").equals("text"))
            item.put("transcription", item.optString("user_text"));
        return item.put("revision", row.optLong("revision"))
                .put("_phone_status", row.optString("status"))
                .put("_phone_local_id", row.getString("local_id"));
    }
}
