/*
 * Sends HTTP requests to one fixed server origin and turns the JSON replies or server-sent events
 * into values and exceptions. Each entry point opens its request through connection().
 * connection() checks the path, sets the headers and timeouts, and records the connection in a
 * per-thread map so that cancel() on another thread can disconnect it. responseValue() reads and
 * parses a reply and throws Failure for any status outside 2xx. json(), upload() and chat() first
 * send a JSON body, a multipart audio file or a streamed chat request, then remove their map entry
 * and disconnect. message() maps the resulting exceptions to fixed user-facing text.
 */
package ir.teldelor.next;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeApi {
  static final String ORIGIN = "https://app.notes.example";
  /**
   * Callback for upload progress in bytes; any exception it throws aborts the upload, and the
   * finally block still disconnects.
   */
  interface UploadProgress { void update(long sent, long total) throws Exception; }
  /**
   * Receives each parsed chat event; an exception from it ends chat() and propagates to the
   * caller.
   */
  interface ChatEvent { void accept(JSONObject event) throws Exception; }
  /**
   * Maps each thread to its one in-flight connection, so a new request on the same thread replaces
   * the earlier entry.
   */
  private static final java.util.concurrent.ConcurrentHashMap<Thread, HttpURLConnection> active = new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Read on every request and sent as a "1"/"0" header; volatile so that a change made on one
   * thread is seen by request threads.
   */
  static volatile boolean nativeAlerts = false;
  /**
   * A single daemon thread runs the chat deadlines for all chats, so a pending deadline never
   * keeps the JVM alive.
   */
  private static final java.util.concurrent.ScheduledExecutorService chatDeadlines =
      java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hati-stream-deadline");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Disconnecting from another thread makes that thread's blocked read or write fail with an
   * IOException; a thread with no registered connection is ignored.
   */
  static void cancel(Thread thread) {
    if (thread == null) return;
    HttpURLConnection connection = active.remove(thread);
    if (connection != null) connection.disconnect();
  }
  /**
   * The caller owns the returned connection and must later remove it from active and disconnect
   * it; every caller here does so in a finally block or through responseValue().
   */
  static HttpURLConnection connection(String path, String token, String method, String language) throws IOException {
    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
    // Requiring the /api/ prefix and rejecting CR or LF keeps the path from changing the origin or
    // splitting the request line.
    if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n")) throw new IOException("Invalid API path");
    URL url = new URL(ORIGIN + path);
    if (!new OriginPolicy(ORIGIN).sameOrigin(url.toString())) throw new IOException("Untrusted API origin");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx reply reaches responseValue() and becomes a Failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000);
    // Transcription and audio-upload paths get 480 s to read; every other path gets 30 s, and
    // callers may override this afterwards.
    connection.setReadTimeout(path.contains("/transcribe") || path.startsWith("/api/upload-audio") ? 480000 : 30000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "TeldelorNative/0.17.10");
    connection.setRequestProperty("X-App-Language", RecordingPolicy.language(language));
    // An empty or null token sends no Authorization header at all.
    if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("X-Teldelor-Native-Alerts", nativeAlerts ? "1" : "0");
    active.put(Thread.currentThread(), connection);
    return connection;
  }
  static JSONObject response(HttpURLConnection connection) throws Exception {
    Object value = responseValue(connection);
    if (!(value instanceof JSONObject)) throw new IOException("Expected an object response");
    return (JSONObject) value;
  }

  /**
   * Carries the HTTP status, plus the parsed error body when the server sent a JSON object, so
   * callers can branch on either.
   */
  static final class Failure extends IOException {
    final int status;
    final JSONObject response;
    Failure(int status, String message) { this(status, message, null); }
    Failure(int status, String message, JSONObject response) {
      super(message); this.status = status; this.response = response;
    }
  }
  static Object readValue(String path, String token) throws Exception {
    HttpURLConnection connection = connection(path, token, "GET", "fa");
    // Resets the timeout to 30 s even for paths that connection() gave the longer timeout.
    connection.setReadTimeout(30000);
    return responseValue(connection);
  }
  /**
   * Returns whatever JSON value the body holds (object, array, string or number); an empty body
   * becomes an empty JSONObject.
   */
  static Object responseValue(HttpURLConnection connection) throws Exception {
    Object body;
    try {
      int status = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which can be null; a null stream
      // is read as an empty body.
      try (java.io.InputStream data = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192]; int count;
      if (data != null) while ((count = data.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
        // Caps the body at 8 MiB: with 8 MiB minus 100 bytes already buffered, an 8192-byte chunk
        // throws before it is written.
        if (output.size() + count > 8 * 1024 * 1024) throw new IOException("Response too large");
        output.write(buffer, 0, count);
      }
      if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
      String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
      try { body = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue(); }
      catch (Exception parseError) {
        throw new Failure(status, L.t("\u067e\u0627\u0633\u062e \u0642\u0627\u0628\u0644\u200c\u062e\u0648\u0627\u0646\u062f\u0646 \u0627\u0632 \u0633\u0631\u0648\u0631 \u0646\u0631\u0633\u06cc\u062f."));
      }
      }
      // A non-2xx reply uses the server's "error" field as the message when the body is an object,
      // and otherwise falls back to the fixed message passed through L.t.
      if (status < 200 || status >= 300) throw new Failure(status,
          body instanceof JSONObject
              ? ((JSONObject) body).optString("error", L.t("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f."))
              : L.t("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f."),
          body instanceof JSONObject ? (JSONObject) body : null);
    } finally {
      // The two-argument remove only drops the entry if it still points to this connection, so a
      // newer connection on the same thread is not unregistered.
      active.remove(Thread.currentThread(), connection);
      connection.disconnect();
    }
    return body;
  }

  /**
   * Returns once a terminal event arrives or the stream ends; cancel(), interruption or the 90 s
   * deadline end it with an IOException instead.
   */
  static void chat(String token, String requestId, JSONObject body, ChatEvent consumer) throws Exception {
    HttpURLConnection connection = connection("/api/chat/stream", token, "POST", "fa");
    connection.setReadTimeout(95000);
    // Replaces the JSON Accept header that connection() set.
    connection.setRequestProperty("Accept", "text/event-stream");
    connection.setRequestProperty("X-Request-ID", requestId);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(payload.length);
    // Hard deadline: drop the connection if the stream runs too long.
    java.util.concurrent.ScheduledFuture<?> deadline =
        chatDeadlines.schedule(connection::disconnect, 90, java.util.concurrent.TimeUnit.SECONDS);
    try {
      try (java.io.OutputStream output = connection.getOutputStream()) { output.write(payload); }
      // A non-200 reply is passed to response(), which throws Failure for non-2xx statuses; a 2xx
      // such as 204 returns without any events.
      if (connection.getResponseCode() != 200) { response(connection); return; }
      String mime = String.valueOf(connection.getContentType());
      if (!mime.startsWith("text/event-stream")) throw new IOException("Expected chat events");
      try (java.io.Reader input = new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        StringBuilder line = new StringBuilder();
        int total = 0, value;
        // Reads one character at a time and splits lines on '\n'; the trim on each line also drops
        // a trailing '\r'.
        while ((value = input.read()) != -1) {
          if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
          // Limits the whole stream to 8 Mi characters and a single line to about 512000
          // characters.
          if (++total > 8 * 1024 * 1024 || line.length() > 512000) throw new IOException("Chat event too large");
          if (value == '\n') {
            String item = line.toString().trim(); line.setLength(0);
            if (item.startsWith("data:")) {
              String data = item.substring("data:".length()).trim();
              // "[DONE]" is skipped rather than ending the loop, so reading continues until the
              // stream closes or a terminal event arrives.
              if (!data.equals("[DONE]")) {
                JSONObject parsed = new JSONObject(data);
                // The terminal event itself is delivered to the consumer before the method
                // returns.
                consumer.accept(parsed);
                String type = parsed.optString("type");
                // Stop on terminal events, or once this request's conversation has started.
                if (type.equals("done") || type.equals("error") || type.equals("recovering")
                    || (type.equals("started") && requestId.equals(parsed.optString("request_id"))
                    && !parsed.optString("conversation_id").isEmpty())) return;
              }
            }
          }
          else line.append((char) value);
        }
      }
    } finally { deadline.cancel(false); active.remove(Thread.currentThread(), connection); connection.disconnect(); }
  }

  /**
   * Uses "fa" as the language header value.
   */
  static JSONObject json(String path, String token, String method, JSONObject body) throws Exception {
    return json(path, token, method, body, "fa");
  }
  static JSONObject json(String path, String token, String method, JSONObject body, String language) throws Exception {
    HttpURLConnection connection = connection(path, token, method, language);
    // Only paths ending in "/transcribe" keep the long timeout; a path like "/api/upload-audio/x"
    // drops back to 30 s here.
    connection.setReadTimeout(path.endsWith("/transcribe") ? 480000 : 30000);
    try {
      // With a null body the request goes out with no content and no Content-Type.
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(data.length);
        try (java.io.OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      return response(connection);
    } finally {
      active.remove(Thread.currentThread(), connection);
      connection.disconnect();
    }
  }
  static JSONObject upload(String path, String token, File file, java.util.Map<String, String> fields, String language) throws Exception {
    return upload(path, token, file, fields, language, (sent, total) -> {});
  }
  static JSONObject upload(String path, String token, File file, java.util.Map<String, String> fields, String language,
      UploadProgress progress) throws Exception {
    // Rejects a missing file, a directory, an empty file, or anything over 48 MiB (50331648 bytes)
    // before any connection is opened.
    if (!file.isFile() || file.length() == 0 || file.length() > 50331648L) {
      throw new IOException(L.t("\u0641\u0627\u06cc\u0644 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0631\u0633\u0627\u0644 \u0628\u0632\u0631\u06af\u200c\u062a\u0631 \u0627\u0633\u062a\u061b \u0646\u0633\u062e\u0647\u0654 \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a."));
    }
    // A random boundary makes it very unlikely that the marker appears inside the audio bytes.
    String boundary = "teldelor-" + UUID.randomUUID();
    ByteArrayOutputStream preamble = new ByteArrayOutputStream();
    for (java.util.Map.Entry<String, String> item : fields.entrySet()) {
      // Field names must be lowercase letters or underscores so they cannot break out of the
      // quoted name in the part header.
      if (!item.getKey().matches("[a-z_]+")) throw new IOException("Invalid field");
      preamble.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
          + item.getKey() + "\"\r\n\r\n" + item.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    preamble.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; "
        + "filename=\"capture.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    byte[] prefix = preamble.toByteArray();
    byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    long length = file.length();
    HttpURLConnection connection = connection(path, token, "POST", language);
    connection.setDoOutput(true);
    // The declared length is fixed from the file size before streaming starts, so the bytes
    // written must total exactly prefix + file + suffix.
    connection.setFixedLengthStreamingMode(prefix.length + length + suffix.length);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try {
      progress.update(0, length);
      try (java.io.OutputStream output = connection.getOutputStream()) {
        output.write(prefix);
        long sent = 0; byte[] buffer = new byte[65536]; int count;
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
          while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
            output.write(buffer, 0, count);
            sent += count;
            // Progress is only reported for partial totals. With length 100000 and 65536-byte
            // reads this gives (0,100000), then (65536,100000), and the second chunk is skipped.
            if (sent < length) progress.update(sent, length);
          }
        }
        output.write(suffix);
        output.flush();
      }
      // Reports completion exactly once, after the output stream has been closed.
      progress.update(length, length);
      return response(connection);
    } finally {
      active.remove(Thread.currentThread(), connection);
      connection.disconnect();
    }
  }

  /**
   * A Failure with a status not listed here, such as 400, falls through to the later checks.
   */
  static String message(Exception exception) {
    if (exception instanceof Failure) {
      int status = ((Failure) exception).status;
      if (status == 401 || status == 403) return L.t("\u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u0634\u0648\u061b \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a.");
      if (status == 429) return L.t("\u0638\u0631\u0641\u06cc\u062a \u06cc\u0627 \u0633\u0647\u0645\u06cc\u0647\u0654 \u0633\u0631\u0648\u06cc\u0633 \u0641\u0639\u0644\u0627\u064b \u067e\u0631 \u0627\u0633\u062a\u061b \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a.");
      if (status == 413) return L.t("\u062d\u062c\u0645 \u0641\u0627\u06cc\u0644 \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u0631 \u0632\u06cc\u0627\u062f \u0627\u0633\u062a\u061b \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a.");
      if (status >= 500) return L.t("\u0633\u0631\u0648\u06cc\u0633 \u062a\u0628\u062f\u06cc\u0644 \u0635\u062f\u0627 \u0645\u0648\u0642\u062a\u0627\u064b \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u061b \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a. \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0632\u0646.");
    }
    // Failure is itself an IOException, so a 4xx Failure whose server error text is "Empty
    // transcript" also gets this message.
    if (exception instanceof IOException && "Empty transcript".equals(exception.getMessage())) {
      return L.t("\u0635\u062f\u0627\u06cc\u06cc \u0634\u0646\u06cc\u062f\u0647 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646 \u0636\u0628\u0637 \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u06af\u0648.");
    }
    return L.t("\u0627\u0631\u0633\u0627\u0644 \u06cc\u0627 \u062a\u0628\u062f\u06cc\u0644 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f. \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0632\u0646\u061b \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a.");
  }
}
