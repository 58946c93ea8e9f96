/*
 * Stores per-account export files in the app cache and drives them through a small action
 * protocol. Each export has a random UUID id with two files: a .json metadata record (name, mime,
 * declared bytes) and a .data payload. "export-account" writes the whole payload at once, while
 * "export-begin", repeated "export-append" and "export-finish" build a payload of declared size
 * from ordered base64 chunks. All actions first require the owner to still be the signed-in
 * session.
 */
package ir.teldelor.next;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

final class PhoneExport {

  /**
   * 128 MiB (134217728 bytes) caps a declared export size, and an eighth of it (16 MiB) is kept as
   * free-space reserve.
   */
  static final long MAX = 128L * 1024 * 1024;

  /**
   * One cache subdirectory per owner, named by WidgetRenderPolicy.digest of the owner.
   */
  static File directory(Context context, String owner) {
    return new File(context.getCacheDir(), "exports/" + WidgetRenderPolicy.digest(owner));
  }

  static File file(Context context, String owner, String id, String suffix) {
    // Only 36 characters of lowercase hex and hyphens pass, the shape UUID.toString produces, so
    // no slash or dot can take the path outside the owner directory.
    if (!id.matches("[0-9a-f-]{36}"))
      throw new IllegalArgumentException(
          "Invalid export");
    return new File(directory(context, owner), id + suffix);
  }

  static JSONObject info(Context context, String owner, String id) throws Exception {
    if (!owner.equals(SessionStore.id(context))) throw new SecurityException("Account changed");
    return new JSONObject(new String(
        Files.readAllBytes(file(context, owner, id, ".json").toPath()), "UTF-8"));
  }

  /**
   * Synchronized on the class, so the length checks and appends of concurrent calls never
   * interleave on the same data file.
   */
  static synchronized Object handle(Context context, String owner, String action, JSONObject request)
      throws Exception {
    if (!owner.equals(SessionStore.id(context))) throw new SecurityException("Account changed");
    String id = request.optString("id");
    if (action.equals("export-account")) {
      File dir = directory(context, owner);
      // mkdirs can fail, so the directory is checked again and failure aborts before any file is
      // written.
      if (!dir.exists() && !dir.mkdirs()) throw new IOException();
      String created = java.util.UUID.randomUUID().toString();
      File data = file(context, owner, created, ".data");
      try (var w = new java.io.OutputStreamWriter(
          new java.io.FileOutputStream(data), "UTF-8")) {
        PhoneCache.get(context).writeAccount(context, owner, w);
      }
      // The size is read only after the writer's try block closes it, so bytes counts the flushed
      // payload.
      JSONObject meta = new JSONObject().put("name", "teldelor-personal-data.json")
          .put("mime", "application/json")
          .put("bytes", data.length());
      try (var o = new java.io.FileOutputStream(file(context, owner, created, ".json"))) {
        o.write(meta.toString().getBytes("UTF-8"));
      }
      return new JSONObject().put("id", created);
    }
    if (action.equals("export-begin")) {
      long bytes = request.getLong("bytes");
      // A declared size of 0 is accepted; anything above MAX, e.g. 200 MiB, is rejected before any
      // disk check.
      if (bytes < 0 || bytes > MAX)
        throw new IOException(
            L.t(
                "\u0641\u0627\u06cc\u0644 \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u06cc\u06a9\u200c\u062c\u0627 \u0628\u0632\u0631\u06af \u0627\u0633\u062a."));
      File dir = directory(context, owner);
      if (!dir.exists() && !dir.mkdirs()) throw new IOException();
      // Keep some free space in reserve beyond the file itself.
      if (dir.getUsableSpace() < MAX / 8 + bytes)
        throw new IOException(
            L.t(
                "\u0641\u0636\u0627\u06cc \u06a9\u0627\u0641\u06cc \u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u0654 \u0641\u0627\u06cc\u0644 \u0646\u06cc\u0633\u062a."));
      String created = java.util.UUID.randomUUID().toString();
      // Backslash, slash, CR and LF become underscores, then the name is cut to at most 180
      // characters.
      String raw = request.optString("name", "teldelor.txt").replaceAll("[\\\\/\\r\\n]", "_");
      String name = raw.length() > 180 ? raw.substring(0, 180) : raw;
      // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain"; uppercase or
      // other odd values fall back to octet-stream.
      String mime = request.optString("mime", "application/octet-stream").split(";")[0];
      if (!mime.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) mime = "application/octet-stream";
      JSONObject meta = new JSONObject().put("name", name).put("mime", mime).put("bytes", bytes);
      try (var o = new java.io.FileOutputStream(file(context, owner, created, ".json"))) {
        o.write(meta.toString().getBytes("UTF-8"));
      }
      File data = file(context, owner, created, ".data");
      // createNewFile returns false if the file already exists, which is treated as an error.
      if (!data.createNewFile()) throw new IOException();
      return new JSONObject().put("id", created);
    }

    // Reading the metadata first makes any unknown or removed id fail before append or finish
    // touches the data file.
    JSONObject meta = info(context, owner, id);
    File data = file(context, owner, id, ".data");
    if (action.equals("export-append")) {
      String chunk = request.getString("data");
      // 65536 base64 characters decode to at most 49152 bytes.
      if (chunk.length() > 64 * 1024) throw new IOException("Export chunk too large");
      byte[] decoded = Base64.decode(chunk, Base64.NO_WRAP);
      long offset = request.getLong("offset");
      // With bytes 100, offset 90 and a 20-byte chunk, 110 exceeds 100 and the chunk is refused.
      if (offset < 0 || decoded.length + offset > meta.getLong("bytes"))
        throw new IOException("Invalid export offset");
      // A retried chunk that was already written is accepted as is.
      if (data.length() == offset + decoded.length) {
        try (var input = new java.io.RandomAccessFile(data, "r")) {
          input.seek(offset);
          byte[] current = new byte[decoded.length];
          input.readFully(current);
          if (java.util.Arrays.equals(current, decoded)) return data.length();
        }
      }
      // Only a chunk starting exactly at the current file end is appended; a gap or overlap
      // aborts.
      if (data.length() != offset) throw new IOException("Out-of-order export");
      try (var o = new java.io.FileOutputStream(data, true)) {
        o.write(decoded);
        // Syncing before returning means the reported length is on disk.
        o.getFD().sync();
      }
      return data.length();
    }
    if (action.equals("export-finish")) {
      // Finishing only checks that the payload reached the declared size.
      if (data.length() != meta.getLong("bytes")) throw new IOException("Incomplete export");
      return new JSONObject().put("id", id);
    }
    throw new IllegalArgumentException("Unknown export action");
  }
}
