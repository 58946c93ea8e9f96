/*
 * Stand-in for the app's servers, which can't be had here: the backend at https://app.notes.example
 * and the update feed at https://app.updates.example, both on 127.0.0.1:443 over TLS (a hosts file
 * and a trust store made at build time point the app's addresses here). It answers only the calls
 * the app makes, from what it was sent and keeps: entries with revisions, applied operations,
 * versions and snapshot pages; archive pages and media; uploads that become notes; conversations,
 * chat requests and AI actions that can be applied and undone; the update feed, computed from the
 * release files in its releases folder. Sign-in, the chat answer and the transcription are plain
 * stand-ins: one account, which authorize signs in; an answer made from the message's words; a
 * transcript made from the audio's length.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    static final String NOTES = "app.notes.example", UPDATES = "app.updates.example";
    private static Backend running;

    /** The one account; authorize signs it in. */
    private final JSONObject account = new JSONObject();
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, Boolean> tokens = new HashMap<>();
    /** kind → id → item; versions count each kind's changes. */
    private final Map<String, TreeMap<String, JSONObject>> entries = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, JSONObject> receipts = new HashMap<>();
    private final Map<String, JSONObject> conversations = new LinkedHashMap<>();
    private final Map<String, JSONObject> requests = new HashMap<>();
    private final Map<String, JSONObject> actions = new LinkedHashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final File audio, releases;
    private int counter;

    private Backend(File data, File releases) throws Exception {
        account.put("id", "account-1").put("name", "Sara").put("email", "sara@notes.example");
        for (String kind : new String[] { "reminder", "note", "folder" }) entries.put(kind, new TreeMap<>());
        audio = new File(data, "audio");
        audio.mkdirs();
        this.releases = releases;
    }

    /** Starts the stand-in once per process: port backend.port (443), key from backend.keystore. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        String keystore = System.getProperty("backend.keystore", "target/stubs/backend.jks");
        File folder = new File(keystore).getAbsoluteFile().getParentFile();
        Backend backend = new Backend(new File(folder, "data"),
                new File(System.getProperty("backend.releases", new File(folder, "releases").getPath())));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Sets up the JDK's TLS before a security provider that the host may add later (Robolectric
        // adds Conscrypt) can take part in it.
        tls.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                Integer.getInteger("backend.port", 443)), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", backend::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        running = backend;
    }

    /** A failure with its status and JSON body. */
    private static final class Answer extends Exception {
        final int status;
        final JSONObject body;
        Answer(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    private static Answer fail(int status, String error) throws Exception {
        return new Answer(status, new JSONObject().put("error", error));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                Object answer;
                synchronized (this) {
                    answer = UPDATES.equals(host) ? updates(exchange, path) : route(exchange, path, query, body);
                }
                if (answer instanceof File) file(exchange, (File) answer, "application/octet-stream");
                else if (answer instanceof byte[]) send(exchange, 200, "application/octet-stream", (byte[]) answer);
                else if (answer != null) send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Answer failure) {
                send(exchange, failure.status, "application/json", failure.body.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception broken) {
                send(exchange, 500, "application/json", ("{\"error\":\"" + broken.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Object route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("/api/auth/native/config")) return new JSONObject().put("enabled", !query.getOrDefault("client_id", "").isEmpty());
        if (path.equals("/api/auth/native/authorize")) return authorize(exchange, query);
        if (path.equals("/api/auth/native/token")) return token(form(new String(body, StandardCharsets.UTF_8)));
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) throw fail(401, "Unauthorized");
        String language = "en".equals(exchange.getRequestHeaders().getFirst("X-App-Language")) ? "en" : "fa";
        String owner = account.getString("id");
        Matcher match;
        if (path.equals("/api/auth/me")) return account;
        if (path.equals("/api/mobile/operations") && method.equals("POST")) return operation(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/mobile/versions")) {
            JSONObject answer = new JSONObject().put("owner", owner);
            for (String kind : new String[] { "reminder", "note" }) answer.put(kind, "v" + versions.getOrDefault(kind, 0));
            return answer;
        }
        if (path.equals("/api/mobile/snapshot")) {
            TreeMap<String, JSONObject> kind = entries.get(query.getOrDefault("kind", ""));
            if (kind == null) throw fail(400, "Unknown kind");
            return page(owner, new ArrayList<>(kind.values()), "id", query.getOrDefault("after", ""), 100);
        }
        if (path.equals("/api/mobile/archive")) {
            if (!query.containsKey("section")) return new JSONObject().put("owner", owner)
                    .put("sections", new JSONArray().put("notes").put("reminders").put("folders").put("conversations").put("messages"));
            String section = query.get("section");
            List<JSONObject> items = new ArrayList<>();
            if (section.equals("notes") || section.equals("reminders") || section.equals("folders")) {
                for (JSONObject item : entries.get(section.substring(0, section.length() - 1)).values())
                    items.add(new JSONObject(item.toString()).put("_archive_id", item.getString("id")));
            } else if (section.equals("conversations") || section.equals("messages")) {
                // A conversation is listed without its messages, which are listed on their own.
                for (JSONObject conversation : conversations.values()) {
                    if (section.equals("conversations"))
                        items.add(new JSONObject(conversation, new String[] { "id", "created_at" }).put("_archive_id", conversation.getString("id")));
                    else for (int i = 0; i < conversation.getJSONArray("messages").length(); i++) {
                        JSONObject message = conversation.getJSONArray("messages").getJSONObject(i);
                        items.add(new JSONObject(message.toString()).put("_archive_id", String.format("%012d", message.getLong("id"))));
                    }
                }
            } else throw fail(404, "Unknown section");
            return page(owner, items, "_archive_id", query.getOrDefault("after", ""), 50);
        }
        if ((match = Pattern.compile("/api/audio/([A-Za-z0-9_.-]+)").matcher(path)).matches()) {
            File file = new File(audio, match.group(1));
            if (!file.isFile()) throw fail(404, "Not found");
            file(exchange, file, "audio/mp4");
            return null;
        }
        if (path.startsWith("/api/media/") || path.startsWith("/api/mobile/document/")) throw fail(404, "Not found");
        if (path.equals("/api/memory") || path.equals("/api/memory/scopes") || path.equals("/api/digest-settings") || path.equals("/api/push/settings")) {
            if (method.equals("GET")) return settings.getOrDefault(path, path.endsWith("scopes") ? new JSONArray() : new JSONObject());
            settings.put(path, new org.json.JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue());
            return settings.get(path);
        }
        if (path.equals("/api/chat/transcribe") && method.equals("POST")) {
            Map<String, Object> parts = multipart(exchange, body);
            return new JSONObject().put("text", transcript(parts, language));
        }
        if (path.equals("/api/upload-audio") && method.equals("POST")) return upload(multipart(exchange, body), language);
        if ((match = Pattern.compile("/api/notes/([A-Za-z0-9_-]+)(/transcribe)?").matcher(path)).matches()) {
            JSONObject note = entries.get("note").get(match.group(1));
            if (note == null) throw fail(404, "Not found");
            if (match.group(2) == null) return note;
            if (note.optString("transcription").isEmpty()) note.put("transcription", transcript(note.optLong("duration"), language));
            return new JSONObject().put("status", "completed");
        }
        if (path.equals("/api/chat/stream") && method.equals("POST")) {
            chat(exchange, String.valueOf(exchange.getRequestHeaders().getFirst("X-Request-ID")),
                    new JSONObject(new String(body, StandardCharsets.UTF_8)), language);
            return null;
        }
        if ((match = Pattern.compile("/api/chat/requests/([A-Za-z0-9_-]+)(/cancel)?").matcher(path)).matches()) {
            JSONObject request = requests.get(match.group(1));
            if (request == null) throw fail(404, "Request not found");
            return request;
        }
        if ((match = Pattern.compile("/api/conversations/([A-Za-z0-9_-]+)").matcher(path)).matches()) {
            JSONObject conversation = conversations.get(match.group(1));
            if (conversation == null) throw fail(404, "Conversation not found");
            return conversation;
        }
        if (path.equals("/api/ai-actions")) {
            JSONArray list = new JSONArray();
            String wanted = query.getOrDefault("status", "");
            for (JSONObject action : actions.values())
                if (wanted.isEmpty() || wanted.equals(action.getString("status")) || wanted.equals("active") && action.getString("status").equals("pending")) list.put(action);
            return list;
        }
        if ((match = Pattern.compile("/api/ai-actions/([A-Za-z0-9_-]+)/(apply|undo)").matcher(path)).matches() && method.equals("POST")) {
            JSONObject action = actions.get(match.group(1));
            if (action == null) throw fail(404, "Action not found");
            return match.group(2).equals("apply") ? apply(action) : undo(action);
        }
        throw fail(404, "Not found");
    }

    // ---- sign-in: the authorization code flow with PKCE, for the one account ----

    private Object authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        if (!"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))
                || query.getOrDefault("redirect_uri", "").isEmpty()) throw fail(400, "Bad authorization request");
        String code = random();
        codes.put(code, new JSONObject().put("challenge", query.get("code_challenge"))
                .put("redirect", query.get("redirect_uri")).put("client", query.getOrDefault("client_id", "")));
        String location = query.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        return null;
    }

    private Object token(Map<String, String> form) throws Exception {
        JSONObject grant = codes.remove(form.getOrDefault("code", ""));
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null
                || !grant.getString("redirect").equals(form.get("redirect_uri"))
                || !grant.getString("client").equals(form.getOrDefault("client_id", ""))
                || !grant.getString("challenge").equals(base64(sha256(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII)))))
            throw new Answer(400, new JSONObject().put("error", "invalid_grant"));
        String token = random() + "." + random();
        tokens.put(token, true);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 2592000);
    }

    // ---- entries: operations, versions and snapshot pages ----

    private Object operation(JSONObject operation) throws Exception {
        String opId = operation.optString("op_id");
        if (opId.isEmpty()) throw fail(400, "Missing op_id");
        if (receipts.containsKey(opId)) return receipts.get(opId);
        TreeMap<String, JSONObject> kind = entries.get(operation.optString("kind"));
        JSONObject changes = operation.optJSONObject("changes");
        String action = operation.optString("action"), id = operation.optString("id");
        if (kind == null || changes == null) throw fail(400, "Bad operation");
        if (changes.optString("title").length() > 500) throw fail(422, "Title too long");
        JSONObject receipt = new JSONObject().put("owner", account.getString("id")).put("op_id", opId);
        JSONObject current = kind.get(id);
        if (action.equals("create")) {
            id = operation.getString("kind") + "-" + (++counter);
            current = new JSONObject().put("created_at", now());
        } else if (current == null) {
            throw fail(404, "Item not found");
        } else if (current.getLong("revision") != operation.optLong("base_revision", -1)) {
            throw new Answer(409, new JSONObject().put("error", "Changed elsewhere").put("current", current));
        }
        if (action.equals("delete")) {
            kind.remove(id);
            receipt.put("id", id).put("deleted", true);
        } else if (action.equals("create") || action.equals("edit")) {
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) {
                String key = keys.next();
                current.put(key, changes.get(key));
            }
            current.put("id", id).put("revision", current.optLong("revision") + 1).put("updated_at", now());
            kind.put(id, current);
            receipt.put("id", id).put("data", current).put("deleted", false);
        } else {
            throw fail(400, "Unknown action");
        }
        versions.merge(operation.getString("kind"), 1, Integer::sum);
        receipts.put(opId, receipt);
        return receipt;
    }

    /** One page of items ordered by a key, after a cursor. */
    private static JSONObject page(String owner, List<JSONObject> items, String key, String after, int size) throws Exception {
        items.sort((a, b) -> a.optString(key).compareTo(b.optString(key)));
        JSONArray page = new JSONArray();
        String next = after;
        boolean complete = true;
        for (JSONObject item : items) {
            if (item.optString(key).compareTo(after) <= 0) continue;
            if (page.length() == size) { complete = false; break; }
            page.put(item);
            next = item.optString(key);
        }
        return new JSONObject().put("owner", owner).put("items", page).put("next", next).put("complete", complete);
    }

    // ---- voice: uploads that become notes, and transcripts made from the audio's length ----

    private static String transcript(long seconds, String language) {
        return "en".equals(language) ? "A voice note of " + seconds + " seconds" : "یادداشت صوتی " + seconds + " ثانیه‌ای";
    }

    private static String transcript(Map<String, Object> parts, String language) throws Exception {
        byte[] sound = (byte[]) parts.get("audio");
        if (sound == null || sound.length == 0) throw fail(400, "Missing audio");
        long seconds;
        try { seconds = Long.parseLong(String.valueOf(parts.get("duration"))); }
        catch (NumberFormatException none) { seconds = Math.max(1, sound.length / 16_000); }
        Object spoken = parts.get("speech_language");
        return transcript(seconds, spoken == null ? language : String.valueOf(spoken));
    }

    private Object upload(Map<String, Object> parts, String language) throws Exception {
        String recording = String.valueOf(parts.get("recording_id"));
        if (!recording.matches("[A-Za-z0-9_-]{1,80}")) throw fail(400, "Bad recording id");
        for (JSONObject note : entries.get("note").values())
            if (recording.equals(note.optString("recording_id"))) return note;
        String name = recording + ".m4a";
        Files.write(new File(audio, name).toPath(), (byte[]) parts.get("audio"));
        String id = "note-" + (++counter);
        JSONObject note = new JSONObject().put("id", id).put("revision", 1).put("recording_id", recording)
                .put("title", String.valueOf(parts.getOrDefault("title", ""))).put("note_type", "audio")
                .put("audio_path", name).put("duration", Long.parseLong(String.valueOf(parts.getOrDefault("duration", "1"))))
                .put("captured_at", String.valueOf(parts.getOrDefault("captured_at", ""))).put("created_at", now())
                .put("transcription", transcript(parts, language)).put("audio_status", "completed").put("status", "completed");
        entries.get("note").put(id, note);
        versions.merge("note", 1, Integer::sum);
        return note;
    }

    private static Map<String, Object> multipart(HttpExchange exchange, byte[] body) throws Exception {
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) throw fail(400, "Not multipart");
        String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary.group(1);
        Map<String, Object> parts = new HashMap<>();
        for (int start = text.indexOf(delimiter); start >= 0;) {
            int head = start + delimiter.length() + 2, next = text.indexOf("\r\n" + delimiter, head);
            if (next < 0 || text.startsWith("--", start + delimiter.length())) break;
            int split = text.indexOf("\r\n\r\n", head);
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(text.substring(head, split));
            if (name.find()) {
                byte[] value = java.util.Arrays.copyOfRange(body, split + 4, next);
                parts.put(name.group(1), name.group(1).equals("audio") ? value : new String(value, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        return parts;
    }

    // ---- chat: conversations, requests and the AI actions they propose ----

    private static final Pattern TIME = Pattern.compile("([0-2]?\\d):([0-5]\\d)");

    private void chat(HttpExchange exchange, String requestId, JSONObject body, String language) throws Exception {
        String message = body.optString("message").trim();
        if (message.isEmpty() || !requestId.matches("[A-Za-z0-9_-]{1,80}")) throw fail(400, "Bad chat request");
        JSONObject request = requests.get(requestId);
        if (request == null) {
            JSONObject conversation = conversations.get(body.optString("conversation_id"));
            if (conversation == null) {
                String id = "conversation-" + (++counter);
                conversation = new JSONObject().put("id", id).put("created_at", now()).put("messages", new JSONArray());
                conversations.put(id, conversation);
            }
            request = answer(conversation, requestId, latin(message), language);
            requests.put(requestId, request);
        }
        JSONObject conversation = conversations.get(request.getString("conversation_id"));
        JSONArray pending = new JSONArray();
        for (JSONObject action : actions.values())
            if (action.getString("request_id").equals(requestId) && action.getString("status").equals("pending")) pending.put(action);
        String stream = "data: " + new JSONObject().put("type", "started").put("request_id", requestId)
                .put("conversation_id", conversation.getString("id")) + "\n\n"
                + "data: " + new JSONObject().put("type", "done").put("request_id", requestId)
                .put("conversation_id", conversation.getString("id")).put("messages", conversation.getJSONArray("messages"))
                .put("pending_actions", pending) + "\n\n";
        send(exchange, 200, "text/event-stream", stream.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The reply restates the message's words. A message naming a time proposes a reminder then:
     * as a suggestion to accept when it asks for one, otherwise as a pending action to apply. An
     * acceptance of the latest suggestion creates the reminder.
     */
    private JSONObject answer(JSONObject conversation, String requestId, String message, String language) throws Exception {
        JSONArray messages = conversation.getJSONArray("messages");
        JSONObject previous = messages.length() == 0 ? null : messages.getJSONObject(messages.length() - 1);
        JSONObject offered = previous == null ? null : proposal(previous);
        String now = now();
        messages.put(message(conversation, now).put("role", "user").put("content", message)
                .put("attachments", new JSONArray().put(tag(requestId)).toString()));
        JSONArray attachments = new JSONArray().put(tag(requestId));
        boolean en = "en".equals(language);
        String words = String.valueOf(message.split("\\s+").length), reply;
        if (offered != null && (message.equals("همین پیشنهاد را ثبت کن") || message.equals("Save this suggestion"))) {
            JSONObject action = action("create_reminder", requestId, conversation.getString("id"), offered.getJSONObject("arguments"));
            apply(action);
            reply = en ? "Saved: " + offered.getJSONObject("arguments").getString("title") : "ثبت شد: " + offered.getJSONObject("arguments").getString("title");
        } else {
            reply = (en ? "Heard " + words + " words: " : "شنیدم، " + words + " واژه: ") + message;
            Matcher time = TIME.matcher(message);
            if (time.find()) {
                JSONObject reminder = new JSONObject().put("title", message.replace(time.group(), "").trim())
                        .put("due_date", LocalDate.now(ZoneId.of("Asia/Tehran")).toString())
                        .put("due_time", String.format("%02d:%s", Integer.parseInt(time.group(1)), time.group(2))).put("duration", 30);
                if (message.contains("پیشنهاد") || message.toLowerCase().contains("suggest"))
                    attachments.put(new JSONObject().put("type", "inline_action_proposal").put("tool_name", "create_reminder").put("arguments", reminder));
                else action("create_reminder", requestId, conversation.getString("id"), reminder);
            }
        }
        messages.put(message(conversation, now).put("role", "assistant").put("content", reply)
                .put("attachments", attachments.toString()));
        return new JSONObject().put("request_id", requestId).put("status", "completed").put("conversation_id", conversation.getString("id"));
    }

    /** A message's id is a number that orders it. */
    private JSONObject message(JSONObject conversation, String createdAt) throws Exception {
        return new JSONObject().put("id", ++counter).put("conversation_id", conversation.getString("id")).put("created_at", createdAt);
    }

    /** Every time the backend gives has this one fixed form, so its text sorts. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private static String now() { return STAMP.format(Instant.now()); }

    private static JSONObject tag(String requestId) throws Exception {
        return new JSONObject().put("type", "chat_request").put("id", requestId);
    }

    private static JSONObject proposal(JSONObject message) throws Exception {
        JSONArray attachments = new JSONArray(message.optString("attachments", "[]"));
        for (int i = 0; i < attachments.length(); i++)
            if ("inline_action_proposal".equals(attachments.getJSONObject(i).optString("type"))) return attachments.getJSONObject(i);
        return null;
    }

    private JSONObject action(String type, String requestId, String conversationId, JSONObject payload) throws Exception {
        String id = "action-" + (++counter);
        JSONObject action = new JSONObject().put("id", id).put("type", type).put("status", "pending")
                .put("request_id", requestId).put("conversation_id", conversationId).put("payload", payload);
        actions.put(id, action);
        return action;
    }

    private JSONObject apply(JSONObject action) throws Exception {
        if (!action.getString("status").equals("pending")) throw fail(409, "Action is " + action.getString("status"));
        JSONObject payload = action.getJSONObject("payload");
        String id = "reminder-" + (++counter);
        JSONObject reminder = new JSONObject(payload.toString()).put("id", id).put("revision", 1).put("completed", 0)
                .put("created_at", now());
        entries.get("reminder").put(id, reminder);
        versions.merge("reminder", 1, Integer::sum);
        return action.put("status", "applied").put("result", new JSONObject().put("reminder", reminder));
    }

    private JSONObject undo(JSONObject action) throws Exception {
        if (!action.getString("status").equals("applied")) throw fail(409, "Action is " + action.getString("status"));
        String id = action.getJSONObject("result").getJSONObject("reminder").getString("id");
        if (entries.get("reminder").remove(id) != null) versions.merge("reminder", 1, Integer::sum);
        return action.put("status", "undone");
    }

    // ---- the update feed, computed from the releases folder ----

    /**
     * The folder holds release.json (versionCode, versionName, package, required, minVersionCode,
     * notes_fa, notes_en), the release's app.apk, and under bases/ the apks it can be patched from.
     */
    private Object updates(HttpExchange exchange, String path) throws Exception {
        File apk = new File(releases, "app.apk"), described = new File(releases, "release.json");
        if (!apk.isFile() || !described.isFile()) throw fail(404, "No release");
        JSONObject release = new JSONObject(new String(Files.readAllBytes(described.toPath()), StandardCharsets.UTF_8));
        String base = "https://" + UPDATES + "/android/", name = "app-" + release.getInt("versionCode");
        byte[] target = Files.readAllBytes(apk.toPath());
        File[] bases = new File(releases, "bases").listFiles();
        Matcher patch = Pattern.compile("/android/" + name + "-([0-9a-f]{16})\\.patch").matcher(path);
        JSONArray patches = new JSONArray();
        for (File from : bases == null ? new File[0] : bases) {
            byte[] source = Files.readAllBytes(from.toPath()), made = patch(source, target);
            String fromSha = hex(sha256(source));
            if (patch.matches() && fromSha.startsWith(patch.group(1))) {
                File file = File.createTempFile("patch", ".bin");
                file.deleteOnExit();
                Files.write(file.toPath(), made);
                return file;
            }
            patches.put(new JSONObject().put("from_sha256", fromSha).put("url", base + name + "-" + fromSha.substring(0, 16) + ".patch")
                    .put("size", made.length).put("sha256", hex(sha256(made))));
        }
        if (path.equals("/android/latest.json"))
            return new JSONObject(release.toString()).put("url", base + name + ".apk").put("size", target.length)
                    .put("sha256", hex(sha256(target))).put("patches", patches);
        if (path.equals("/android/" + name + ".apk")) return apk;
        throw fail(404, "Not found");
    }

    /** ApkPatch's format: the common head and tail are copied from the base, the middle sent as literal bytes. */
    static byte[] patch(byte[] from, byte[] to) throws Exception {
        int head = 0;
        while (head < from.length && head < to.length && from[head] == to[head]) head++;
        int tail = 0;
        while (tail < from.length - head && tail < to.length - head && from[from.length - 1 - tail] == to[to.length - 1 - tail]) tail++;
        int middle = to.length - head - tail;
        JSONArray ops = new JSONArray().put(new JSONArray().put("C").put(0).put(head))
                .put(new JSONArray().put("L").put(0).put(middle))
                .put(new JSONArray().put("C").put(from.length - tail).put(tail));
        byte[] header = new JSONObject().put("ops", ops).put("to_size", to.length).toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("FKAPKD1\n".getBytes(StandardCharsets.US_ASCII));
        out.write(java.nio.ByteBuffer.allocate(4).putInt(header.length).array());
        out.write(header);
        try (DeflaterOutputStream literal = new DeflaterOutputStream(out)) { literal.write(to, head, middle); }
        return out.toByteArray();
    }

    // ---- plumbing ----

    /** A file, or the byte range asked for. */
    private static void file(HttpExchange exchange, File file, String type) throws IOException {
        long size = file.length(), start = 0, end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        boolean partial = bytes != null && bytes.matches();
        if (partial) {
            start = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[65536];
            for (long left = length; left > 0;) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read <= 0) break;
                output.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    /** Persian digits read as Latin ones, so "۹:۳۰" names a time too. */
    private static String latin(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) out.append(c >= '۰' && c <= '۹' ? (char) ('0' + c - '۰') : c);
        return out.toString();
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
