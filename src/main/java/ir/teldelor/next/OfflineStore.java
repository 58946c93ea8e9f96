/*
 * Keeps a per-user offline copy of notes, reminders and folders in SQLite, queues local edits as
 * pending operations, and feeds them one at a time to a sync caller. save writes the full row with
 * a new op_id and a higher version. claim parks the oldest pending row in deliveries and keeps
 * returning it until accepted, conflict or problem records the server's answer and releases it.
 * Server listings go through snapshot and finishSnapshot, or through snapshotAt and finishAt,
 * which compare a value read earlier from epoch() so that a listing fetched before a local change
 * is dropped. The methods that read or write rows synchronize on the one shared instance.
 */
package ir.teldelor.next;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineStore extends SQLiteOpenHelper {
    /**
     * Created lazily by get and shared by every caller in the process.
     */
    private static OfflineStore instance;

    /**
     * Raised by save, problem, accepted, conflict and resolve, and once for each row that
     * retryCompletionConflicts requeues; snapshot does not raise it. It lives only in memory and
     * starts at 0 each time the process starts.
     */
    private long mutationEpoch = 0L;

    private OfflineStore(Context application) {
        // Schema version 1; onUpgrade throws, so raising this number without a migration makes the
        // database fail to open.
        super(application, "phone-work-v1.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    synchronized long epoch() { return mutationEpoch; }

    /**
     * Both the check and the write run under the instance lock. Example: a caller reads epoch 4
     * and fetches a listing, the user then saves (epoch 5), so snapshotAt(..., 4) writes nothing
     * and returns false.
     */
    synchronized boolean snapshotAt(String userId, String kind, JSONArray items, String syncId, long startedAt) throws Exception {
        if (startedAt != mutationEpoch) {
            return false;
        }
        snapshot(userId, kind, items, syncId);
        return true;
    }

    /**
     * Uses the same guard as snapshotAt, so soft deletes from an out-of-date listing are skipped.
     */
    synchronized boolean finishAt(String userId, String kind, String syncId, long startedAt) {
        if (startedAt != mutationEpoch) {
            return false;
        }
        finishSnapshot(userId, kind, syncId);
        return true;
    }

    /**
     * Passing the application context means the singleton never holds a shorter-lived context.
     */
    static synchronized OfflineStore get(Context context) {
        if (instance == null) {
            instance = new OfflineStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Rows are keyed by (owner, local_id). data holds the full item JSON and changes holds the
        // field delta still queued. status is '' when synced, or pending, conflict or error.
        // conflict holds the server copy, the text "null" or an error message. seen holds the id
        // of the last listing that included the row.
        db.execSQL("CREATE TABLE entries(owner TEXT NOT NULL,local_id TEXT NOT NULL,kind TEXT NOT NULL,remote_id TEXT NOT NULL DEFAULT '',revision INTEGER NOT NULL DEFAULT 0,version INTEGER NOT NULL DEFAULT 0,data TEXT NOT NULL,changes TEXT NOT NULL DEFAULT '{}',op_id TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT '',deleted INTEGER NOT NULL DEFAULT 0,conflict TEXT NOT NULL DEFAULT '',seen TEXT NOT NULL DEFAULT '',PRIMARY KEY(owner,local_id))");
        // Holds at most one claimed row per op_id, stored as JSON, until release deletes it.
        db.execSQL("CREATE TABLE deliveries(owner TEXT NOT NULL,op_id TEXT NOT NULL,row_json TEXT NOT NULL,PRIMARY KEY(owner,op_id))");
        // A server id can appear only once per owner and kind, while local-only rows with an empty
        // remote_id are exempt.
        db.execSQL("CREATE UNIQUE INDEX remote_owner ON entries(owner,kind,remote_id) WHERE remote_id<>''");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unknown local database version");
    }

    /**
     * Reads the current cursor row into JSON, then parses data and changes into objects; malformed
     * stored JSON throws JSONException. seen is not copied.
     */
    private JSONObject row(Cursor cursor) throws JSONException {
        JSONObject item = new JSONObject();
        for (String text : new String[]{"owner","local_id","kind","remote_id","data","changes","op_id","status","conflict"}) {
            item.put(text, cursor.getString(cursor.getColumnIndexOrThrow(text)));
        }
        for (String number : new String[]{"revision","version","deleted"}) {
            item.put(number, cursor.getLong(cursor.getColumnIndexOrThrow(number)));
        }
        item.put("data", new JSONObject(item.getString("data")));
        item.put("changes", new JSONObject(item.getString("changes")));
        return item;
    }

    /**
     * The id may be either a local id or a server id. There is no kind filter, and LIMIT 1 picks a
     * single row if ids collide. Rows created by snapshot use the server id as their local id as
     * well.
     */
    synchronized JSONObject find(String userId, String id) throws JSONException {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND (local_id=? OR remote_id=?) LIMIT 1",
                new String[]{userId, id, id})) {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
    }

    /**
     * Newest rows come first by rowid. save replaces the whole row, and SQLite gives a replaced
     * row a new rowid, so an edited entry moves to the top.
     */
    synchronized JSONArray list(String userId, String kind, boolean includeDeleted) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND kind=?" + (includeDeleted ? "" : " AND deleted=0") +
                        " ORDER BY rowid DESC", new String[]{userId, kind})) {
            while (cursor.moveToNext()) {
                result.put(row(cursor));
            }
        }
        return result;
    }

    /**
     * Returns pages of 30 non-deleted rows; start=30 returns the 31st to 60th newest. Only the
     * listed fields are kept, and strings are cut to 300 characters.
     */
    synchronized JSONArray previews(String userId, String kind, int start) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND kind=? AND deleted=0 ORDER BY rowid DESC LIMIT 30 OFFSET ?",
                new String[]{userId, kind, String.valueOf(start)})) {
            while (cursor.moveToNext()) {
                JSONObject item = row(cursor);
                JSONObject data = item.getJSONObject("data");
                JSONObject preview = new JSONObject();
                // For notes, user_text is replaced by noteBody, so the preview can show a
                // transcription when no text was typed.
                if (kind.equals("note")) {
                    data.put("user_text", noteBody(data));
                }
                for (String name : new String[]{"id","title","user_text","description","due_date","due_time","completed"}) {
                    if (data.has(name)) {
                        Object value = data.get(name);
                        if (value instanceof String && ((String) value).length() > 300) {
                            value = ((String) value).substring(0, 300);
                        }
                        preview.put(name, value);
                    }
                }
                // Drops the full data, queued changes and conflict copy to keep preview rows
                // small.
                item.put("data", preview);
                item.remove("changes");
                item.remove("conflict");
                result.put(item);
            }
        }
        return result;
    }

    synchronized String save(String userId, String kind, String localId, JSONObject changes, boolean deleted) throws Exception {
        // The epoch rises before validation, so even a call that later throws cancels any listing
        // that is in flight.
        mutationEpoch++;
        if (userId.isEmpty() || (!kind.equals("note") && !kind.equals("reminder") && !kind.equals("folder"))) {
            throw new SecurityException();
        }
        // A null localId creates a new item; a non-null one must already be cached under the same
        // kind.
        JSONObject current = localId == null ? null : find(userId, localId);
        if (localId != null && current == null) {
            throw new IllegalArgumentException("Item not cached");
        }
        if (current != null && !kind.equals(current.optString("kind"))) {
            throw new IllegalArgumentException("Wrong item type");
        }
        // New items get a "phone_" prefix plus a random UUID and keep this local id for good.
        String id = current == null ? "phone_" + UUID.randomUUID() : current.getString("local_id");
        JSONObject data = current == null ? new JSONObject() : current.getJSONObject("data");
        // Queued changes pile up across edits until accepted clears them; editing the title and
        // then the description before a sync leaves both in changes.
        JSONObject operation = current == null ? new JSONObject() : current.getJSONObject("changes");
        if (current == null) {
            // Defaults are filled only for new rows, and the loop below then overrides them with
            // the caller's values.
            data.put("created_at", Instant.now().toString()).put("updated_at", Instant.now().toString());
            if (kind.equals("note")) {
                data.put("folder", "General").put("note_type", "text").put("status", "completed")
                        .put("starred", 0).put("summary", "").put("image_paths", "[]").put("audio_path", "");
            } else if (kind.equals("reminder")) {
                data.put("completed", 0).put("duration", 30).put("priority", "medium").put("due_date", "")
                        .put("due_time", "").put("remind_before", new JSONArray()).put("description", "")
                        .put("recurrence_rule", "").put("end_date", "");
            }
        }
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, changes.get(key));
            operation.put(key, changes.get(key));
        }
        // data.id shows the server id once one is known, otherwise the local id.
        data.put("id", current == null || current.optString("remote_id").isEmpty() ? id : current.getString("remote_id"));
        ContentValues row = new ContentValues();
        row.put("owner", userId);
        row.put("local_id", id);
        row.put("kind", kind);
        row.put("remote_id", current == null ? "" : current.getString("remote_id"));
        row.put("revision", current == null ? 0 : current.getLong("revision"));
        // version counts local saves, starting at 1. accepted compares the claimed copy's version
        // with the current one to detect edits made while the copy was being sent.
        row.put("version", current == null ? 1 : current.getLong("version") + 1);
        row.put("data", data.toString());
        row.put("changes", operation.toString());
        // Each save issues a fresh op_id. A delivery already claimed keeps the old op_id, and the
        // row is sent again under the new one.
        row.put("op_id", UUID.randomUUID().toString());
        row.put("status", "pending");
        row.put("deleted", deleted ? 1 : 0);
        row.put("conflict", current == null ? "" : current.getString("conflict"));
        // REPLACE on (owner, local_id) overwrites the existing row in place of an update.
        getWritableDatabase().insertWithOnConflict("entries", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    /**
     * Makes note creation repeatable per captureId: a second call with the same captureId returns
     * the first local id while that entry still exists. The captures table is created on first
     * use.
     */
    synchronized String saveCaptured(String userId, String captureId, JSONObject changes) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("CREATE TABLE IF NOT EXISTS captures(owner TEXT,client TEXT,local_id TEXT,PRIMARY KEY(owner,client))");
        database.beginTransaction();
        try {
            try (Cursor saved = database.rawQuery(
                    "SELECT local_id FROM captures WHERE owner=? AND client=?", new String[]{userId, captureId})) {
                // If the receipt exists but its entry is gone, this falls through, creates a new
                // note and overwrites the receipt.
                if (saved.moveToFirst() && find(userId, saved.getString(0)) != null) {
                    String id = saved.getString(0);
                    database.setTransactionSuccessful();
                    return id;
                }
            }
            String id = save(userId, "note", null, changes, false);
            ContentValues receipt = new ContentValues();
            receipt.put("owner", userId);
            receipt.put("client", captureId);
            receipt.put("local_id", id);
            database.insertWithOnConflict("captures", null, receipt, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs three passes over rows in conflict, each updating rows one at a time and raising the
     * epoch for each.
     */
    synchronized void retryCompletionConflicts(String userId) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND kind='reminder' AND status='conflict' AND deleted=0",
                new String[]{userId})) {
            while (cursor.moveToNext()) {
                JSONObject item = row(cursor);
                JSONObject changes = item.getJSONObject("changes");
                // The first pass retries only a conflict whose whole queued change is completed
                // set to 0 or 1. {"completed":1} qualifies, while {"completed":1,"title":"x"} does
                // not.
                if (changes.length() != 1 || !changes.has("completed") ||
                        changes.optInt("completed", -1) != 0 && changes.optInt("completed", -1) != 1) {
                    continue;
                }
                JSONObject conflict;
                // Text that does not parse as an object is skipped, including "null", which marks
                // a deletion on the server.
                try { conflict = new JSONObject(item.getString("conflict")); } catch (Exception ignored) { continue; }
                // The stored server copy must be for this row's server id.
                if (!item.getString("remote_id").equals(conflict.optString("id"))) {
                    continue;
                }
                ContentValues row = new ContentValues();
                // Only the status changes here; revision and op_id stay the same. Because the row
                // is now pending, the next pass does not see it.
                row.put("status", "pending");
                getWritableDatabase().update("entries", row, "owner=? AND local_id=?",
                        new String[]{userId, item.getString("local_id")});
                mutationEpoch++;
            }
        }
        // Reminder conflicts that still carry queued changes are rebased onto the
        // server's revision and queued again under a new operation id.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND kind='reminder' AND status='conflict' AND deleted=0 AND remote_id<>''",
                new String[]{userId})) {
            while (cursor.moveToNext()) {
                JSONObject item = row(cursor);
                JSONObject conflict;
                try { conflict = new JSONObject(item.getString("conflict")); } catch (Exception ignored) { continue; }
                // The server copy must carry a revision, and changes must remain to be sent.
                if (!item.getString("remote_id").equals(conflict.optString("id")) ||
                        !conflict.has("revision") || item.getJSONObject("changes").length() == 0) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put("status", "pending");
                // Moves the base revision to the server's so the same changes are sent again
                // against it.
                row.put("revision", conflict.optLong("revision"));
                row.put("op_id", UUID.randomUUID().toString());
                row.put("conflict", "");
                getWritableDatabase().update("entries", row, "owner=? AND local_id=?",
                        new String[]{userId, item.getString("local_id")});
                mutationEpoch++;
            }
        }
        // Conflicting local deletions are retried against the server's latest revision.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND status='conflict' AND deleted=1 AND remote_id<>''",
                new String[]{userId})) {
            while (cursor.moveToNext()) {
                JSONObject item = row(cursor);
                JSONObject conflict;
                try { conflict = new JSONObject(item.getString("conflict")); } catch (Exception ignored) { continue; }
                if (!item.getString("remote_id").equals(conflict.optString("id")) || !conflict.has("revision")) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put("status", "pending");
                row.put("revision", conflict.optLong("revision"));
                getWritableDatabase().update("entries", row, "owner=? AND local_id=?",
                        new String[]{userId, item.getString("local_id")});
                mutationEpoch++;
            }
        }
    }

    /**
     * Returns the oldest pending row by rowid, or null.
     */
    synchronized JSONObject pending(String userId) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM entries WHERE owner=? AND status='pending' ORDER BY rowid LIMIT 1",
                new String[]{userId})) {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
    }

    synchronized JSONObject claim(String userId) throws Exception {
        // An unreleased delivery is handed out again unchanged before any new
        // pending entry is claimed.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT row_json FROM deliveries WHERE owner=? ORDER BY rowid LIMIT 1", new String[]{userId})) {
            // Returns the stored copy even if the row has been edited since it was claimed.
            if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
        }
        JSONObject active = pending(userId);
        if (active != null) {
            ContentValues delivery = new ContentValues();
            delivery.put("owner", userId);
            delivery.put("op_id", active.getString("op_id"));
            // Storing the full row keeps the version the server will answer for, which accepted
            // compares with the current row.
            delivery.put("row_json", active.toString());
            getWritableDatabase().insertOrThrow("deliveries", null, delivery);
        }
        return active;
    }

    /**
     * Called only from synchronized methods; it deletes the delivery whose op_id matches.
     */
    private void release(String userId, JSONObject active) throws Exception {
        getWritableDatabase().delete("deliveries", "owner=? AND op_id=?",
                new String[]{userId, active.getString("op_id")});
    }

    /**
     * Marks the row as error with the message in conflict and releases the delivery, so claim
     * moves on to the next row.
     */
    synchronized void problem(String userId, JSONObject active, String conflict) throws Exception {
        mutationEpoch++;
        ContentValues values = new ContentValues();
        values.put("status", "error");
        values.put("conflict", conflict);
        getWritableDatabase().update("entries", values,
                "owner=? AND local_id=?", new String[]{userId, active.getString("local_id")});
        release(userId, active);
    }

    /**
     * Falls back to transcription only when user_text, audio_transcription and image_text are all
     * empty and note_type is not "plan". {"user_text":"","transcription":"hi"} gives "hi", and
     * adding "image_text":"x" gives "".
     */
    static String noteBody(JSONObject data) {
        String text = data.optString("user_text");
        if (text.isEmpty() && data.optString("audio_transcription").isEmpty() &&
                data.optString("image_text").isEmpty() && !data.optString("note_type").equals("plan")) {
            text = data.optString("transcription");
        }
        return text;
    }

    /**
     * A deleted row always becomes a delete; otherwise an empty remote_id means create and any
     * other value means edit. base_revision is the stored revision.
     */
    static JSONObject operation(JSONObject item) throws Exception {
        String remoteId = item.getString("remote_id");
        return new JSONObject()
                .put("op_id", item.getString("op_id"))
                .put("kind", item.getString("kind"))
                .put("action", item.optInt("deleted") == 1 ? "delete" : (remoteId.isEmpty() ? "create" : "edit"))
                .put("id", remoteId)
                .put("base_revision", item.getLong("revision"))
                .put("changes", item.getJSONObject("changes"));
    }

    synchronized void accepted(String userId, JSONObject active, JSONObject receipt) throws Exception {
        mutationEpoch++;
        // On a mismatch it throws without releasing, although the epoch has already been raised.
        if (!userId.equals(receipt.optString("owner")) ||
                !active.getString("op_id").equals(receipt.optString("op_id"))) {
            throw new SecurityException("Wrong sync receipt");
        }
        JSONObject current = find(userId, active.getString("local_id"));
        // If the entry was removed locally, only the delivery is dropped.
        if (current == null) {
            release(userId, active);
            return;
        }
        JSONObject server = receipt.optJSONObject("data");
        ContentValues values = new ContentValues();
        // The server id is stored in every case, so a create that was edited while being sent is
        // queued next as an edit.
        values.put("remote_id", receipt.getString("id"));
        if (server != null) {
            values.put("revision", server.getLong("revision"));
        }
        // With no edits since the claim, the queue is cleared and the server's data, if sent,
        // replaces the local copy. Otherwise the row stays pending with its newer op_id and all
        // queued changes, now based on the server revision.
        if (active.getLong("version") == current.getLong("version")) {
            values.put("status", "");
            values.put("op_id", "");
            values.put("changes", "{}");
            values.put("conflict", "");
            if (server != null) {
                values.put("data", server.toString());
            }
        } else if (receipt.optBoolean("deleted")) {
            values.put("status", "conflict");
            // The text "null" records that the server no longer has the item.
            values.put("conflict", "null");
        }
        getWritableDatabase().update("entries", values,
                "owner=? AND local_id=?", new String[]{userId, active.getString("local_id")});
        release(userId, active);
    }

    /**
     * Stores the server's copy in conflict and releases the delivery, so claim moves on to the
     * next row.
     */
    synchronized void conflict(String userId, JSONObject active, String remoteJson) throws Exception {
        mutationEpoch++;
        ContentValues values = new ContentValues();
        values.put("status", "conflict");
        values.put("conflict", remoteJson);
        getWritableDatabase().update("entries", values,
                "owner=? AND local_id=?", new String[]{userId, active.getString("local_id")});
        release(userId, active);
    }

    synchronized void resolve(String userId, String localId, boolean useLocal) throws Exception {
        mutationEpoch++;
        JSONObject current = find(userId, localId);
        if (current == null) {
            return;
        }
        String remoteJson = current.optString("conflict");
        // "null" or empty means there is no server copy to compare with.
        JSONObject remote = "null".equals(remoteJson) || remoteJson.isEmpty() ? null : new JSONObject(remoteJson);
        ContentValues values = new ContentValues();
        if (useLocal) {
            // With no server copy, the change set is rebuilt from the current data fields and
            // remote_id and revision are reset, so a row that is not deleted goes out as a create.
            if (remote == null) {
                JSONObject retry = new JSONObject();
                JSONObject data = current.getJSONObject("data");
                String[] fields = current.getString("kind").equals("note") ? new String[]{"title", "user_text"} :
                        new String[]{"title", "description", "due_date", "due_time", "duration", "completed", "agenda_items"};
                for (String field : fields) {
                    if (data.has(field)) {
                        retry.put(field, data.get(field));
                    }
                }
                values.put("changes", retry.toString());
            }
            // With a server copy, the existing changes are kept and rebased on the server
            // revision.
            values.put("revision", remote == null ? 0 : remote.getLong("revision"));
            values.put("remote_id", remote == null ? "" : remote.getString("id"));
            values.put("op_id", UUID.randomUUID().toString());
            values.put("status", "pending");
        } else {
            values.put("status", "");
            values.put("op_id", "");
            values.put("changes", "{}");
            values.put("deleted", remote == null ? 1 : 0);
            if (remote != null) {
                values.put("remote_id", remote.getString("id"));
                values.put("data", remote.toString());
                values.put("revision", remote.getLong("revision"));
            }
        }
        values.put("conflict", "");
        getWritableDatabase().update("entries", values,
                "owner=? AND local_id=?", new String[]{userId, current.getString("local_id")});
    }

    synchronized void snapshot(String userId, String kind, JSONArray items, String syncId) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < items.length(); index++) {
                JSONObject remote = items.getJSONObject(index);
                JSONObject current = find(userId, remote.getString("id"));
                ContentValues values = new ContentValues();
                values.put("seen", syncId);
                // New rows and synced rows take the server copy and are undeleted. Rows that are
                // pending, in conflict or in error keep their local data and get only the seen
                // mark.
                if (current == null || current.optString("status").isEmpty()) {
                    values.put("owner", userId);
                    values.put("kind", kind);
                    // Rows that are new from the server use the server id as their local id as
                    // well.
                    values.put("local_id", current == null ? remote.getString("id") : current.getString("local_id"));
                    values.put("remote_id", remote.getString("id"));
                    values.put("revision", remote.getLong("revision"));
                    values.put("data", remote.toString());
                    values.put("deleted", 0);
                    if (current == null) database.insertOrThrow("entries", null, values);
                    else database.update("entries", values, "owner=? AND local_id=?",
                            new String[]{userId, current.getString("local_id")});
                } else {
                    database.update("entries", values, "owner=? AND local_id=?",
                            new String[]{userId, current.getString("local_id")});
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Meant to run once every page has been applied with the same syncId. Synced server-backed
     * rows of this kind that were not seen are soft deleted; local-only and unsynced rows are left
     * alone.
     */
    synchronized void finishSnapshot(String userId, String kind, String syncId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        getWritableDatabase().update("entries", values,
                "owner=? AND kind=? AND remote_id<>'' AND status='' AND seen<>?",
                new String[]{userId, kind, syncId});
    }

    /**
     * Counts rows that need a user decision: conflicts and errors.
     */
    synchronized int reviewCount(String userId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM entries WHERE owner=? AND status IN ('conflict','error')",
                new String[]{userId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Counts every row that is not synced, whether pending, in conflict or in error.
     */
    synchronized int pendingCount(String userId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM entries WHERE owner=? AND status<>''",
                new String[]{userId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
