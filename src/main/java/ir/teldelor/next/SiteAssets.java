package ir.teldelor.next;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The site bundled in the app's assets under site/. */
final class SiteAssets {
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] pairs = { "html", "text/html", "js", "application/javascript", "css", "text/css",
                "json", "application/json", "svg", "image/svg+xml", "png", "image/png", "jpg", "image/jpeg",
                "webp", "image/webp", "ico", "image/x-icon", "woff2", "font/woff2", "ttf", "font/ttf",
                "webmanifest", "application/manifest+json", "txt", "text/plain" };
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    private final Context context;

    SiteAssets(Context context) { this.context = context; }

    /** The bundled file at a page path, or null when there is none. */
    WebResourceResponse open(String path) {
        if (path == null || !path.startsWith("/") || path.contains("..") || path.endsWith("/")) return null;
        InputStream data;
        try { data = context.getAssets().open("site" + path); }
        catch (IOException missing) { return null; }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = TYPES.getOrDefault(extension, "application/octet-stream");
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        return new WebResourceResponse(type, type.startsWith("text/") || type.endsWith("javascript") ? "utf-8" : null,
                200, "OK", headers, data);
    }

    static String read(Context context, String assetPath) throws IOException {
        return new String(MediaCache.readAll(context.getAssets().open(assetPath)), StandardCharsets.UTF_8);
    }

    /** An empty answer with this status. */
    static WebResourceResponse error(int status) {
        return new WebResourceResponse("text/plain", "utf-8", status,
                status == 416 ? "Range Not Satisfiable" : status == 403 ? "Forbidden" : "Error",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
}
