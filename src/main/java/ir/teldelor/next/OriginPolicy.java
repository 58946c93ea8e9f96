package ir.teldelor.next;

import java.net.URI;
import java.util.Locale;

/** Tells whether an address belongs to one origin: the same scheme, host and port. */
final class OriginPolicy {
    private final URI origin;

    OriginPolicy(String origin) { this.origin = URI.create(origin); }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : "http".equals(uri.getScheme()) ? 80 : -1;
    }

    boolean sameOrigin(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = URI.create(url);
            return uri.getScheme() != null && uri.getHost() != null
                    && uri.getScheme().toLowerCase(Locale.ROOT).equals(origin.getScheme())
                    && uri.getHost().toLowerCase(Locale.ROOT).equals(origin.getHost())
                    && port(uri) == port(origin);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** A link into the app's own pages: the origin, outside its API. */
    boolean appPage(String url) {
        if (!sameOrigin(url)) return false;
        String path = URI.create(url).getPath();
        return path == null || !path.startsWith("/api/");
    }
}
