/*
 * Keeps each voice recording as two files in an app-private directory: an .m4a audio file and a
 * JSON metadata file, both named by a validated recording id. Metadata reads and writes go through
 * AtomicFile. Every method that touches metadata is synchronized on the class, so update's
 * read-modify-write and list's scan cannot interleave with save or delete. list shows only records
 * that have no owner or belong to the current session, and it drops their text. delete refuses
 * while the recording, transfer or upload code still holds the id.
 */
package ir.teldelor.next;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class RecordStore {
    /**
     * Creates native-recordings under the app files directory on first use. It throws
     * IllegalStateException when the path neither is a directory nor can be created, so every
     * path-building method fails before touching files.
     */
    static File dir(Context context) {
        File directory = new File(context.getFilesDir(), "native-recordings");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException(L.t("فضای ذخیره\u200cسازی آماده نیست."));
        }
        return directory;
    }

    static File audio(Context context, String id) {
        // Validating before the id becomes part of a file name keeps anything outside the
        // RecordingPolicy pattern, such as separators or dots, out of the path.
        check(id);
        return new File(dir(context), id + ".m4a");
    }

    private static void check(String id) {
        if (!RecordingPolicy.validId(id))
            throw new IllegalArgumentException(
                    "Invalid recording ID");
    }

    /**
     * File.lastModified returns 0 when the metadata file does not exist, rather than throwing.
     */
    static long modified(Context context, String id) {
        check(id);
        return new File(dir(context),
                id + ".json").lastModified();
    }

    /**
     * Reads the whole metadata file into memory and parses it. openRead throws when the file is
     * missing, and JSONObject throws on malformed content.
     */
    static synchronized JSONObject get(
            Context context, String id)
            throws Exception {
        check(id);
        AtomicFile file = new AtomicFile(new File(dir(context),
                id + ".json"));
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The 1048576-byte (1 MiB) cap is checked before each chunk is kept. For example,
                // 1048000 bytes already buffered plus a 4096-byte read aborts with IOException.
                if (bytes.size() + count > 1048576)
                    throw new IOException();
                bytes.write(buffer, 0, count);
            }
            return new JSONObject(new String(
                    bytes.toByteArray(),
                    StandardCharsets.UTF_8));
        }
    }

    static synchronized void save(Context context,
                                  JSONObject item)
            throws Exception {
        // The file name comes from the object's own id, and getString throws if that key is
        // missing.
        String id = item.getString("id");
        check(id);
        AtomicFile file = new AtomicFile(new File(dir(context),
                id + ".json"));
        FileOutputStream output = null;
        try {
            // startWrite and finishWrite replace the file in one step; failWrite discards the
            // partial write, so readers see either the old content or the new.
            output = file.startWrite();
            output.write(item.toString()
                    .getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            // A null output means startWrite itself failed, so there is nothing to roll back.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /**
     * changes holds alternating keys and values, e.g. ("status", "ready", "error", "") sets two
     * keys. An odd count throws ArrayIndexOutOfBoundsException before save runs, so nothing is
     * written.
     */
    static synchronized JSONObject update(Context context,
                                          String id,
                                          String... changes)
            throws Exception {
        JSONObject item = get(context, id);
        for (int index = 0; index < changes.length;
             index += 2)
            item.put(changes[index],
                    changes[index + 1]);
        save(context, item);
        return item;
    }

    static synchronized List<JSONObject> list(
            Context context) {
        List<JSONObject> result = new ArrayList<>();
        String owner = SessionStore.id(context);
        File[] files = dir(context).listFiles();
        // listFiles returns null on an I/O error, which yields an empty list.
        if (files == null) return result;
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".json")) continue;
            try {
                // Strips the 5-character ".json" suffix. Files whose names fail the id check, or
                // that cannot be read or parsed, are skipped silently by the catch.
                JSONObject item = get(context,
                        name.substring(0,
                                name.length() - 5));
                String itemOwner = item.optString("owner");
                // Records with an empty owner are listed for any session; records owned by someone
                // else are hidden.
                if (!itemOwner.isEmpty()
                        && !itemOwner.equals(owner))
                    continue;
                // Only the returned object loses its text; the file on disk keeps it.
                item.remove("text");
                result.add(item);
            } catch (Exception ignored) {
            }
        }
        // Sorts newest first by created_at. A missing value counts as 0, so such records sort
        // last.
        result.sort((Comparator<JSONObject>) (left, right) ->
                Long.compare(right.optLong("created_at"),
                        left.optLong("created_at")));
        return result;
    }

    static synchronized void delete(Context context,
                                    String id)
            throws Exception {
        // get runs first, so an invalid id or missing metadata throws before any file is removed.
        String owner = get(context, id).optString("owner");
        if (!owner.isEmpty()
                && !owner.equals(SessionStore.id(context)))
            throw new SecurityException();
        if (id.equals(RecordingService.activeId)
                || id.equals(TransferService.activeId)
                || id.equals(RecordingTransfer.activeId))
            throw new IllegalStateException(
                    L.t("این فایل در حال استفاده است."));
        File audio = audio(context, id);
        // Audio is deleted before metadata. If the audio delete fails, the metadata stays and the
        // record still appears in list.
        if (audio.exists() && !audio.delete())
            throw new IOException(
                    "Cannot delete recording");
        new AtomicFile(new File(dir(context),
                id + ".json")).delete();
    }
}
