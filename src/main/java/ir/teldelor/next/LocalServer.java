package ir.teldelor.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loopback HTTP server. One listener serves the bundled site and proxies everything else to the
 * production site, a second serves only the native bridge routes, and a third proxies /api/.
 */
final class LocalServer {
    interface Bridge {
        WebResourceResponse media(WebResourceRequest request);
        String message(String channel, String body) throws Exception;

        /** Called when a page opens the event stream. */
        default void pageConnected() {}
    }

    private static final String PRODUCTION = NativeApi.ORIGIN;

    /** Headers that describe a single hop and must never be replayed in either direction. */
    private static final Set<String> HOP = new HashSet<>(Arrays.asList(
        "host", "connection", "keep-alive", "proxy-connection", "transfer-encoding", "te",
        "trailer", "upgrade", "accept-encoding", "content-length"));

    private static LocalServer instance;

    static synchronized LocalServer get(Context context) {
        if (instance == null) instance = new LocalServer(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final SiteAssets assets;
    private final String secret;
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "local-server");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket socket;

    private int port;
    // Second listener, serving only the native bridge routes.
    private ServerSocket bridgeSocket;
    private int bridgePort;
    private ServerSocket apiSocket;

    private int apiPort;
    private volatile String bundle;

    private volatile Bridge bridge;
    private LocalServer(Context context) {
        app = context;
        assets = new SiteAssets(context);
        byte[] entropy = new byte[24];
        new SecureRandom().nextBytes(entropy);
        StringBuilder secretBuilder = new StringBuilder();
        for (byte value : entropy) secretBuilder.append(String.format("%02x", value));
        secret = secretBuilder.toString();
        int[] preferred = {47861, 47862, 47863, 47864, 47871, 47881};
        for (int candidate : preferred) {
            try {
                socket = new ServerSocket(candidate, 64, InetAddress.getByName("127.0.0.1"));
                port = candidate;
                break;
            } catch (IOException ignored) {
            }
        }
        if (socket == null) {
            try {
                socket = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
                port = socket.getLocalPort();
            } catch (IOException failed) {
                throw new IllegalStateException(failed);
            }
        }
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client, false));
                } catch (IOException closed) {
                    if (socket.isClosed()) return;
                }
            }
        }, "local-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        // The bridge listener: only /__native/ routes, with CORS for the page's origin.
        int[] bridgeCandidates = {port + 1000, port + 1001, port + 1002, port + 1010};
        for (int candidate : bridgeCandidates) {
            try {
                bridgeSocket = new ServerSocket(candidate, 64, InetAddress.getByName("127.0.0.1"));
                bridgePort = candidate;
                break;
            } catch (IOException ignored) {
            }
        }
        if (bridgeSocket == null) {
            try {
                bridgeSocket = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
                bridgePort = bridgeSocket.getLocalPort();
            } catch (IOException failed) {
                throw new IllegalStateException(failed);
            }
        }
        Thread bridgeAcceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = bridgeSocket.accept();
                    pool.execute(() -> serve(client, true));
                } catch (IOException closed) {
                    if (bridgeSocket.isClosed()) return;
                }
            }
        }, "local-bridge-accept");
        bridgeAcceptor.setDaemon(true);
        bridgeAcceptor.start();
        // The API listener: proxies /api/ requests from the page's origin.
        int[] apiCandidates = {port + 2000, port + 2001, port + 2002, port + 2010};
        for (int candidate : apiCandidates) {
            try {
                apiSocket = new ServerSocket(candidate, 64, InetAddress.getByName("127.0.0.1"));
                apiPort = candidate;
                break;
            } catch (IOException ignored) {
            }
        }
        if (apiSocket == null) {
            try {
                apiSocket = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
                apiPort = apiSocket.getLocalPort();
            } catch (IOException failed) {
                throw new IllegalStateException(failed);
            }
        }
        Thread apiAcceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = apiSocket.accept();
                    pool.execute(() -> serveApi(client));
                } catch (IOException closed) {
                    if (apiSocket.isClosed()) return;
                }
            }
        }, "local-api-accept");
        apiAcceptor.setDaemon(true);
        apiAcceptor.start();

        Log.i("LocalServer", "listening on 127.0.0.1:" + port);
    }

    String base() { return "http://127.0.0.1:" + port; }
    /** Origin of the bridge listener. */
    String bridgeBase() { return "http://127.0.0.1:" + bridgePort; }
    /** Origin of the API listener. */
    String apiBase() { return "http://127.0.0.1:" + apiPort; }
    String secret() { return secret; }

    void bridge(Bridge callbacks) { bridge = callbacks; }

    /** The local URL for a path, with the secret in the fragment. */
    String page(String path) {
        return base() + (path.startsWith("/") ? path : "/" + path) + "#fk=" + secret;
    }

    String remote(String localUrl) {
        if (localUrl == null) return "";
        if (localUrl.startsWith(base())) return PRODUCTION + localUrl.substring(base().length()).split("#", 2)[0];
        return localUrl;
    }

    String local(String productionUrl) {
        if (productionUrl == null) return null;
        if (productionUrl.startsWith(PRODUCTION)) {
            return base() + productionUrl.substring(PRODUCTION.length());
        }
        return productionUrl;
    }

    /**
     * Push a call into every connected page over the event stream. Nothing is sent when no page
     * is connected.
     */
    void call(String method, String jsonArgument) {
        if (events.isEmpty()) return;
        String event;
        try {
            Object argument = jsonArgument == null
                ? JSONObject.NULL : new JSONTokener(jsonArgument).nextValue();
            event = new JSONObject().put("call", method).put("arg", argument).toString();
        } catch (Exception broken) { return; }
        byte[] frame = chunk(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        writer.execute(() -> {
            for (OutputStream connection : events) {
                try {
                    synchronized (connection) {
                        connection.write(frame);
                        connection.flush();
                    }
                } catch (IOException | RuntimeException closed) {
                    events.remove(connection);
                }
            }
        });
    }

    /** Whether a page is listening right now (for queueing decisions). */
    boolean connected() { return !events.isEmpty(); }

    // Live event-stream connections. Broadcasts are written from a single thread so one message's
    // bytes never interleave with another's.
    private final List<OutputStream> events = new CopyOnWriteArrayList<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "local-server-events");
        thread.setDaemon(true);
        return thread;
    });
    private final ThreadLocal<Boolean> cors = new ThreadLocal<>();
    // Debug evaluations waiting for the page's reply.
    private final java.util.Map<String, CompletableFuture<String>> debugWaits =
        new ConcurrentHashMap<>();

    private static final ThreadLocal<String> apiCors = new ThreadLocal<>();
    /** One keep-alive connection: answer requests, close when the client asks or disappears. */
    private void serveApi(Socket client) {
        try (client) {
            client.setSoTimeout(120_000);
            client.setTcpNoDelay(true);
            InputStream input = new BufferedInputStream(client.getInputStream());
            OutputStream output = new BufferedOutputStream(client.getOutputStream(), 32768);
            while (true) {
                Req request = read(input);
                if (request == null) return;
                boolean close = "close".equalsIgnoreCase(request.headers.get("connection"));
                boolean reusable = !close;
                boolean handedToNative = false;
                String origin = request.headers.get("origin");
                if (origin != null && !origin.equals(base())) {
                    respond(output, 403, "text/plain", new byte[0], reusable, noStore());
                } else if (!request.path.startsWith("/api/")) {
                    respond(output, 403, "text/plain", new byte[0], reusable, noStore());
                } else {
                    // Responses on this thread carry CORS headers for the page's origin.
                    apiCors.set(base());
                    try {
                        if ("OPTIONS".equals(request.method)) {
                            java.util.Map<String, String> extra = new java.util.LinkedHashMap<>();
                            extra.put("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE");
                            String wanted = request.headers.get("access-control-request-headers");
                            extra.put("Access-Control-Allow-Headers",
                                wanted == null || wanted.isEmpty() ? "Content-Type, Authorization" : wanted);
                            extra.put("Access-Control-Max-Age", "600");
                            respond(output, 204, "text/plain", new byte[0], reusable, extra);
                        } else {
                            handedToNative = handle(request, output, reusable);
                        }
                    } finally {
                        apiCors.remove();
                    }
                    // The event stream owns the socket from here; it is not a reusable channel.
                    drain(request);
                    if (handedToNative || close) return;
                    continue;
                }
                drain(request);
                if (close) return;
            }
        } catch (IOException ignored) {
            // The client closed or went away.
        }
    }

    /** One keep-alive connection: answer requests, close only when the client asks or leaves. */
    private void serve(Socket client, boolean fromWorker) {
        try (client) {
            client.setSoTimeout(120_000);
            client.setTcpNoDelay(true);
            InputStream input = new BufferedInputStream(client.getInputStream());
            OutputStream output = new BufferedOutputStream(client.getOutputStream(), 32768);
            while (true) {
                Req request = read(input);
                if (request == null) return;
                boolean close = "close".equalsIgnoreCase(request.headers.get("connection"));
                boolean reusable = !close;
                boolean keepOpen = fromWorker
                    ? handleBridge(request, output, reusable)
                    : handle(request, output, reusable);
                // The event stream owns the socket from here; it is not a reusable channel.
                drain(request);
                if (keepOpen || close) return;
            }
        } catch (IOException ignored) {
            // The client closed or went away.
        }
    }

    private static Req read(InputStream input) throws IOException {
        String start = line(input);
        if (start == null) return null;
        while (start.isEmpty()) {
            start = line(input);
            if (start == null) return null;
        }
        String[] parts = start.split(" ");
        if (parts.length < 3) return null;
        Req request = new Req();
        request.method = parts[0];
        request.target = parts[1];
        int query = request.target.indexOf('?');
        request.path = query >= 0 ? request.target.substring(0, query) : request.target;
        request.query = query < 0 ? "" : request.target.substring(query);
        for (String header = line(input); header != null && !header.isEmpty(); header = line(input)) {
            int colon = header.indexOf(':');
            if (colon <= 0) continue;
            String name = header.substring(0, colon).trim();
            String value = header.substring(colon + 1).trim();
            request.headers.put(name.toLowerCase(Locale.ROOT), value);
            request.all.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
        }
        String lengthValue = request.headers.get("content-length");
        if (lengthValue != null) try { request.length = Long.parseLong(lengthValue); } catch (NumberFormatException ignored) {}
        request.chunked = "chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"));
        request.body = request.chunked ? new ChunkedIn(input) : new Limited(input, Math.max(0, request.length));
        return request;
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (value != '\r') result.write(value);
            if (result.size() > 65536) throw new IOException("header too long");
        }
        if (value == -1 && result.size() == 0) return null;
        return result.toString("UTF-8");
    }

    private static void drain(Req request) {
        try {
            byte[] buffer = new byte[8192];
            while (request.body.read(buffer) > 0) {
            }
        } catch (IOException ignored) {
        }
    }

    /** The /__native/ routes. Every request must carry the secret, as X-FK or the k parameter. */
    private boolean nativeRoute(Req request, OutputStream output, boolean reusable) throws IOException {
        String keyHeader = request.headers.get("x-fk");
        String key = keyHeader != null ? keyHeader
            : Uri.parse("http://x" + request.target).getQueryParameter("k");
        if (!secret.equals(key)) {
            respond(output, 403, "text/plain", new byte[0], reusable, noStore());
            return false;
        }
        Bridge native_ = bridge;
        switch (request.path) {
            case "/__native/msg":
                String channel = Uri.parse("http://x" + request.target).getQueryParameter("ch");
                String message = new String(readAll(request.body, 4_194_304), StandardCharsets.UTF_8);
                String reply = "";
                if (native_ != null) {
                    try { reply = native_.message(channel == null ? "" : channel, message); }
                    catch (Exception failure) { Log.w("LocalServer", "bridge " + channel, failure); }
                }
                respond(output, 200, "application/json", (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8), reusable, noStore());
                return false;
            case "/__native/media-prefetch":
                try {
                    String body = new String(readAll(request.body, 262_144), StandardCharsets.UTF_8);
                    JSONArray uris = new JSONArray(body);
                    List<String> collected = new ArrayList<>();
                    for (int i = 0; i < uris.length(); i++) collected.add(uris.optString(i));
                    MediaCache.prefetch(app, collected);
                } catch (Exception ignored) {
                }
                respond(output, 204, "text/plain", new byte[0], reusable, noStore());
                return false;
            case "/__native/store":
                SharedPreferences preferences = app.getSharedPreferences("page-storage", Context.MODE_PRIVATE);
                if ("POST".equals(request.method)) {
                    try {
                        JSONObject update = new JSONObject(new String(readAll(request.body, 1_048_576), StandardCharsets.UTF_8));
                        SharedPreferences.Editor editor = preferences.edit();
                        if (update.optBoolean("clear")) editor.clear();
                        else editor.putString(update.getString("k"), update.isNull("v") ? "\u0000" : update.getString("v"));
                        editor.commit();
                    } catch (Exception ignored) {
                    }
                    respond(output, 204, "text/plain", new byte[0], reusable, noStore());
                    return false;
                }
                JSONObject values = new JSONObject();
                for (java.util.Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
                    try { values.put(item.getKey(), "\u0000".equals(item.getValue()) ? JSONObject.NULL : item.getValue()); }
                    catch (Exception ignored) {
                    }
                }
                respond(output, 200, "application/json", values.toString().getBytes(StandardCharsets.UTF_8), reusable, noStore());
                return false;
            case "/__native/events":
                // Server-sent events: the connection stays open, pinged every 20 s, until a write fails.
                output.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-store\r\n"
                    + (Boolean.TRUE.equals(cors.get()) ? "Access-Control-Allow-Origin: " + base() + "\r\nVary: Origin\r\n" : "")
                    + "Transfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                output.write(chunk(": open\n\n".getBytes(StandardCharsets.UTF_8)));
                output.flush();
                events.add(output);
                if (native_ != null) native_.pageConnected();
                try {
                    while (events.contains(output)) {
                        Thread.sleep(20_000L);
                        synchronized (output) {
                            output.write(chunk(": ping\n\n".getBytes(StandardCharsets.UTF_8)));
                            output.flush();
                        }
                    }
                } catch (Exception closed) {
                    events.remove(output);
                }
                return true;
            case "/__native/session":
                JSONObject session = SessionStore.read(app);
                String accessToken = session.optString("token");
                JSONObject publicSession = new JSONObject();
                try { publicSession.put("token", accessToken).put("owner", session.optString("id")); }
                catch (Exception ignored) {
                }
                java.util.Map<String, String> sessionHeaders = noStore();
                if (!accessToken.isEmpty() && !accessToken.equals(WebCookies.token(app))) {
                    sessionHeaders.put("Set-Cookie", "teldelor_session=" + accessToken +
                        "; Path=/; HttpOnly; SameSite=Lax; Max-Age=2592000");
                }
                respond(output, 200, "application/json", publicSession.toString().getBytes(StandardCharsets.UTF_8), reusable, sessionHeaders);
                return false;
            default:
                respond(output, 404, "text/plain", new byte[0], reusable, noStore());
                return false;
        }
    }

    /** Runs code in the connected page and waits up to a minute for its reply. */
    private boolean debugEval(Req request, OutputStream output, boolean reusable) throws IOException {
        String code = new String(readAll(request.body, 1_048_576), StandardCharsets.UTF_8);
        String id = UUID.randomUUID().toString();
        CompletableFuture<String> pending = new CompletableFuture<>();
        debugWaits.put(id, pending);
        try {
            call("__teldelorDebugEval", new JSONObject().put("id", id).put("code", code).toString());
        } catch (Exception failure) {
            pending.complete("{\"error\":\"call\"}");
        }
        String result;
        try {
            result = pending.get(60L, TimeUnit.SECONDS);
        } catch (Exception timeout) {
            result = "{\"error\":\"timeout (connected=" + connected() + ")\"}";
        }
        debugWaits.remove(id);
        respond(output, 200, "application/json", result.getBytes(StandardCharsets.UTF_8), reusable, noStore());
        return false;
    }

    /** No-store headers, plus CORS for the page's origin while serving the bridge listener. */
    private java.util.Map<String, String> noStore() {
        java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
        headers.put("Cache-Control", "no-store");
        if (Boolean.TRUE.equals(cors.get())) {
            headers.put("Access-Control-Allow-Origin", base());
            headers.put("Access-Control-Allow-Headers", "X-FK, Content-Type");
            headers.put("Access-Control-Allow-Methods", "GET, POST");
            headers.put("Access-Control-Max-Age", "600");
            headers.put("Vary", "Origin");
        }
        return headers;
    }

    /** The bridge listener: native routes except the session, only from the page's origin. */
    private boolean handleBridge(Req request, OutputStream output, boolean reusable) throws IOException {
        String origin = request.headers.get("origin");
        if (origin != null && !origin.equals(base())) {
            respond(output, 403, "text/plain", new byte[0], reusable, noStore());
            return false;
        }
        if (!request.path.startsWith("/__native/") || request.path.equals("/__native/session")) {
            respond(output, 404, "text/plain", new byte[0], reusable, noStore());
            return false;
        }
        cors.set(true);
        try {
            if ("OPTIONS".equals(request.method)) {
                respond(output, 204, "text/plain", new byte[0], reusable, noStore());
                return false;
            }
            return nativeRoute(request, output, reusable);
        } finally {
            cors.remove();
        }
    }

    private boolean handle(Req request, OutputStream output, boolean reusable) throws IOException {
        String path = request.path;
        if (path.startsWith("/__native/")) {
            return nativeRoute(request, output, reusable);
        }
        String presentedSecret = cookie(request.headers.get("cookie"), "fk_k");
        boolean authenticated = secret.equals(presentedSecret);
        if (authenticated) WebCookies.observeRequest(app, request.headers.get("cookie"));
        if ("GET".equals(request.method) || "HEAD".equals(request.method)) {
            if (path.equals("/") || path.equals("/index.html")) {
                respond(output, 200, "text/html; charset=utf-8", index(), reusable, noStore());
                return false;
            }
            if (path.equals("/__platform/bundle.js")) {
                respond(output, 200, "application/javascript; charset=utf-8",
                    ("window.__FK_BRIDGE=\"" + bridgeBase() + "\";window.__FK_API=\"" + apiBase() + "\";\n" + platformBundle()).getBytes(StandardCharsets.UTF_8), reusable, noStore());
                return false;
            }
            // No service worker is served from this origin.
            if (path.equals("/sw.js")) {
                respond(output, 404, "text/plain", new byte[0], reusable, noStore());
                return false;
            }
            Bridge media = bridge;
            if (authenticated && media != null) {
                WebResourceResponse mediaResponse = media.media(request(request));
                if (mediaResponse != null) {
                    write(output, mediaResponse, "HEAD".equals(request.method), reusable);
                    return false;
                }
            }
            WebResourceResponse staticResponse = assets.open(path);
            if (staticResponse != null) {
                write(output, staticResponse, "HEAD".equals(request.method), reusable);
                return false;
            }
        }
        // Cached media is only served to requests that carry the local secret cookie.
        if (authenticated && ("GET".equals(request.method) || "HEAD".equals(request.method))
            && MediaCache.cacheable(path, request.query)) {
            File cached = MediaCache.get(app, path);
            if (cached != null) {
                serveFile(request, output, reusable, cached, MediaCache.type(app, path));
                return false;
            }
        }
        return forward(request, output, reusable, authenticated);
    }

    /** Stream a file on this connection, honouring the byte ranges a seekable player asks for. */
    private void serveFile(Req request, OutputStream output, boolean reusable, File file, String type) throws IOException {
        long size = file.length();
        long start = 0;
        long end = size - 1;
        boolean partial = false;
        String rangeHeader = request.headers.get("range");
        if (rangeHeader != null && rangeHeader.startsWith("bytes=") && !rangeHeader.contains(",")) {
            String[] bounds = rangeHeader.substring(6).split("-", -1);
            try {
                if (bounds[0].isEmpty()) {                  // a suffix: the last N bytes
                    long tail = Long.parseLong(bounds[1]);
                    start = Math.max(0, size - tail);
                } else {
                    start = Long.parseLong(bounds[0]);
                    if (bounds.length > 1 && !bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                }
                partial = true;
            } catch (NumberFormatException ignored) {
                partial = false;
            }
            if (start >= size || start > end) {
                StringBuilder reject = new StringBuilder();
                reject.append("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */").append(size)
                      .append("\r\nContent-Length: 0\r\n")
                      .append(reusable ? "Connection: keep-alive" : "Connection: close").append("\r\n\r\n");
                output.write(reject.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                return;
            }
        }
        long length = end - start + 1;
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
        head.append("Content-Type: ").append(type == null || type.isEmpty() ? "application/octet-stream" : type).append("\r\n");
        head.append("Accept-Ranges: bytes\r\nCache-Control: private, max-age=86400, immutable\r\n");
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append(corsLines());
        if (partial) head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(size).append("\r\n");
        head.append(reusable ? "Connection: keep-alive\r\n" : "Connection: close\r\n").append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(request.method)) {
            try (RandomAccessFile blob = new RandomAccessFile(file, "r")) {
                blob.seek(start);
                byte[] buffer = new byte[65536];
                long remaining = length;
                while (remaining > 0) {
                    int read = blob.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read <= 0) break;
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }
        output.flush();
    }

    private byte[] index() throws IOException {
        String html = SiteAssets.read(app, "site/index.html");
        int head = html.indexOf("<head>");
        String page = head < 0
            ? "<script src=\"/__platform/bundle.js\"></script>" + html
            : html.substring(0, head + 6) + "<script src=\"/__platform/bundle.js\"></script>" + html.substring(head + 6);
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private String platformBundle() throws IOException {
        String current = bundle;
        if (current != null) return current;
        StringBuilder builder = new StringBuilder();
        for (String name : new String[]{"gecko-boot.js", "widget-chat.js", "host.js", "installed-recurrence.js", "installed-model.js", "offline.js", "capture.js"}) {
            builder.append(SiteAssets.read(app, "platform/" + name)).append("\n;\n");
        }
        return bundle = builder.toString();
    }

    private boolean forward(Req request, OutputStream output, boolean reusable, boolean authenticated) throws IOException {
        URL target = new URL(PRODUCTION + request.path + request.query);
        HttpURLConnection upstream = (HttpURLConnection) target.openConnection();
        try {
            upstream.setInstanceFollowRedirects(false);
            upstream.setUseCaches(false);
            upstream.setConnectTimeout(20_000);
            upstream.setReadTimeout(600_000);
            upstream.setRequestMethod(request.method);
            for (java.util.Map.Entry<String, List<String>> header : request.all.entrySet()) {
                String name = header.getKey();
                String lower = name.toLowerCase(Locale.ROOT);
                if (HOP.contains(lower)) continue;
                for (String value : header.getValue()) {
                    String outgoing = value;
                    if (lower.equals("origin")) outgoing = PRODUCTION;
                    else if (lower.equals("referer")) outgoing = remote(value);
                    // The local secret cookie is never sent upstream.
                    else if (lower.equals("cookie")) outgoing = stripLocal(value);
                    if (outgoing == null || outgoing.isEmpty()) continue;
                    upstream.addRequestProperty(name, outgoing);
                }
            }
            if ((request.chunked || request.length > 0) && !"GET".equals(request.method) && !"HEAD".equals(request.method)) {
                upstream.setDoOutput(true);
                if (request.length > 0) upstream.setFixedLengthStreamingMode(request.length);
                else upstream.setChunkedStreamingMode(16_384);
                try (OutputStream body = upstream.getOutputStream()) { copy(request.body, body, false); }
            }
            int code = upstream.getResponseCode();
            java.util.Map<String, String> response = new java.util.LinkedHashMap<>();
            List<String> cookies = new ArrayList<>();
            for (java.util.Map.Entry<String, List<String>> header : upstream.getHeaderFields().entrySet()) {
                String name = header.getKey();
                if (name == null) continue;
                String lower = name.toLowerCase(Locale.ROOT);
                if (HOP.contains(lower) || lower.equals("content-encoding") || lower.equals("strict-transport-security") || lower.equals("alt-svc") || lower.startsWith("x-android")) continue;
                // On the API listener, upstream CORS headers are replaced by corsLines().
                if (apiCors.get() != null && (lower.startsWith("access-control-") || lower.equals("vary"))) continue;
                if (lower.equals("set-cookie")) { for (String value : header.getValue()) cookies.add(value); continue; }
                String value = header.getValue().get(header.getValue().size() - 1);
                if (lower.equals("location")) value = local(value);
                response.put(name, value);
            }
            // Observe upstream cookies before they are rewritten for the local origin.
            if (authenticated) WebCookies.observeResponse(app, cookies);
            boolean noBody = "HEAD".equals(request.method) || code == 204 || code == 304 || code < 200;
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(code).append(' ').append(reason(code, upstream.getResponseMessage())).append("\r\n");
            for (java.util.Map.Entry<String, String> entry : response.entrySet()) head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            for (String cookie : cookies) head.append("Set-Cookie: ").append(localCookie(cookie)).append("\r\n");
            head.append(corsLines());
            head.append(noBody ? "Content-Length: 0\r\n" : "Transfer-Encoding: chunked\r\n")
                .append(reusable ? "Connection: keep-alive\r\n" : "Connection: close\r\n").append("\r\n");
            output.write(head.toString().getBytes(StandardCharsets.UTF_8));
            MediaCache.Pending cached = authenticated && code == 200 && "GET".equals(request.method)
                && request.headers.get("range") == null
                && MediaCache.cacheable(request.path, request.query)
                ? MediaCache.begin(app, request.path, upstream.getContentType()) : null;
            if (!noBody) {
                InputStream body;
                try { body = code >= 400 ? upstream.getErrorStream() : upstream.getInputStream(); }
                catch (IOException missingErrorBody) { body = upstream.getErrorStream(); }
                if (body != null && cached != null) body = new MediaCache.TeeInput(body, cached);
                if (body != null) {
                    try (InputStream stream = body) { copy(stream, output, true); }
                    catch (IOException failure) {
                        if (cached != null) cached.abort();
                        throw failure;
                    }
                }
                if (cached != null) cached.commit(app, upstream.getContentLengthLong());
                output.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
            output.flush();
            return false;
        } finally { upstream.disconnect(); }
    }

    private static String stripLocal(String cookie) {
        StringBuilder answer = new StringBuilder();
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("fk_k=")) continue;
            if (answer.length() > 0) answer.append("; ");
            answer.append(trimmed);
        }
        return answer.toString();
    }

    private static String localCookie(String cookie) {
        StringBuilder answer = new StringBuilder();
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("domain=") || lower.equals("secure") || lower.equals("partitioned")) continue;
            if (lower.equals("samesite=none")) trimmed = "SameSite=Lax";
            if (answer.length() > 0) answer.append("; ");
            answer.append(trimmed);
        }
        return answer.toString();
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
        }
        return null;
    }

    private WebResourceRequest request(Req native_) {
        Map<String, String> headers = new HashMap<>();
        for (java.util.Map.Entry<String, String> header : native_.headers.entrySet()) {
            String value = native_.headers.get(header.getKey());
            if (header.getKey().equals("origin")) value = PRODUCTION;
            headers.put(header.getKey(), value);
            if (header.getKey().equals("range")) headers.put("Range", value);
            if (header.getKey().equals("origin")) headers.put("Origin", value);
        }
        Uri uri = Uri.parse(PRODUCTION + native_.path + native_.query);
        String method = native_.method;
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static void write(OutputStream output, WebResourceResponse response, boolean noBody, boolean reusable) throws IOException {
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        String mime = response.getMimeType() == null ? "application/octet-stream" : response.getMimeType();
        String contentType = response.getEncoding() == null || mime.contains("charset") ? mime : mime + "; charset=" + response.getEncoding();
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status, response.getReasonPhrase())).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        String length = null;
        if (response.getResponseHeaders() != null) {
            for (java.util.Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) {
                if (header.getKey().equalsIgnoreCase("content-length")) length = header.getValue();
                else head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        head.append(corsLines());
        InputStream body = response.getData();
        if (noBody || body == null) {
            head.append("Content-Length: ").append(length == null ? "0" : length).append("\r\n")
                .append(reusable ? "Connection: keep-alive\r\n" : "Connection: close\r\n").append("\r\n");
            output.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) body.close();
            output.flush();
            return;
        }
        // Bodies are sent chunked; a supplied Content-Length is not relied on.
        head.append("Transfer-Encoding: chunked\r\n").append(reusable ? "Connection: keep-alive\r\n" : "Connection: close\r\n").append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream stream = body) { copy(stream, output, true); }
        output.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private static void respond(OutputStream output, int status, String type, byte[] body, boolean reusable, java.util.Map<String, String> extra) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status, null)).append("\r\nContent-Type: ").append(type)
            .append("\r\nContent-Length: ").append(body.length).append("\r\n");
        if (extra != null) for (java.util.Map.Entry<String, String> header : extra.entrySet()) head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        head.append(corsLines());
        head.append(reusable ? "Connection: keep-alive\r\n" : "Connection: close\r\n").append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.UTF_8));
        output.write(body);
        output.flush();
    }

    /** CORS headers for the API listener's origin, or nothing when this thread is not serving it. */
    private static String corsLines() {
        String origin = apiCors.get();
        if (origin == null) return "";
        return "Access-Control-Allow-Origin: " + origin + "\r\nAccess-Control-Allow-Credentials: true\r\n"
            + "Access-Control-Expose-Headers: Retry-After, X-Teldelor-Offline, X-Teldelor-Local, Content-Range, Content-Disposition\r\n"
            + "Vary: Origin\r\n";
    }

    private static String reason(int status, String supplied) {
        if (supplied != null && !supplied.isEmpty() && supplied.matches("[ -~]{1,64}")) return supplied;
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 502: return "Bad Gateway";
            default: return "Status";
        }
    }

    /** Frames the data as a single HTTP chunk. */
    private static byte[] chunk(byte[] data) {
        byte[] length = (Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[length.length + data.length + 2];
        System.arraycopy(length, 0, answer, 0, length.length);
        System.arraycopy(data, 0, answer, length.length, data.length);
        answer[answer.length - 2] = '\r';
        answer[answer.length - 1] = '\n';
        return answer;
    }

    private static void copy(InputStream input, OutputStream output, boolean chunked) throws IOException {
        byte[] buffer = new byte[16_384]; int count;
        while ((count = input.read(buffer)) > 0) {
            if (chunked) {
                output.write((Integer.toHexString(count) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(buffer, 0, count); output.write('\r'); output.write('\n'); output.flush();
            } else output.write(buffer, 0, count);
        }
    }

    private static byte[] readAll(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) > 0) { result.write(buffer, 0, count); if (result.size() > limit) throw new IOException("too large"); }
        return result.toByteArray();
    }

    private static final class Req {
        String target; String method; String path; String query; long length = -1; boolean chunked;
        Map<String, String> headers = new LinkedHashMap<>();
        java.util.Map<String, List<String>> all = new LinkedHashMap<>();
        InputStream body;
    }

    private static final class Limited extends FilterInputStream {
        long left; Limited(InputStream in, long left) { super(in); this.left = left; }
        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int value = in.read();
            if (value >= 0) left--;
            return value;
        }
        @Override public int read(byte[] buffer, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int answer = in.read(buffer, off, (int) Math.min(len, left));
            if (answer > 0) left -= answer;
            return answer;
        }
        // Closing a request body must not close the connection underneath it.
        @Override public void close() {}
    }

    private static final class ChunkedIn extends InputStream {
        private final InputStream in;
        private long left = 0;
        private boolean done;
        ChunkedIn(InputStream in) { this.in = in; }
        private boolean next() throws IOException {
            if (done) return false;
            if (left > 0) return true;
            String line = LocalServer.line(in);
            if (line != null && line.isEmpty()) line = LocalServer.line(in);
            if (line == null) { done = true; return false; }
            left = Long.parseLong(line.split(";", 2)[0].trim(), 16);
            if (left == 0) {
                String trailer;
                do { trailer = LocalServer.line(in); } while (trailer != null && !trailer.isEmpty());
                done = true; return false;
            }
            return true;
        }
        @Override public int read() throws IOException {
            if (!next()) return -1;
            int value = in.read();
            if (value >= 0) left--;
            return value;
        }
        @Override public int read(byte[] buffer, int off, int len) throws IOException {
            if (!next()) return -1;
            int answer = in.read(buffer, off, (int) Math.min(len, left));
            if (answer > 0) left -= answer;
            return answer;
        }
    }
}
