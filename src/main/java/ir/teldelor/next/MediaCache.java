/*
 * Caches downloaded media and audio responses on disk, with one folder per signed-in account. Each
 * file is named by a hash of its url and has a ".type" companion that holds its content type.
 * Downloads are copied into the cache as they are read: begin creates a Pending, TeeInput writes
 * every byte it reads into it, and commit moves the finished file into place or discards it.
 * prefetch queues such downloads on a single low-priority background thread, gated by the
 * auto-download preference and the network type. After a successful commit a trim may be scheduled
 * on that same thread, evicting the least recently touched files across all accounts once the
 * total passes the limit.
 */
package ir.teldelor.next;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Per-account cache of /api/media and /api/audio files, stored sha-named
 * under the signed-in account and trimmed least-recently-used.
 */
final class MediaCache {
    /**
     * One in-flight cache write. failed is set by TeeInput on a write error or by abort, and it
     * makes commit discard the data.
     */
    static final class Pending {
        final File tmp, dst, typeFile;
        final OutputStream out;
        final String type;
        boolean failed;

        Pending(File dir, String url, String type) throws IOException {
            dst = new File(dir, sha(url));
            // The thread id in the temp name keeps two threads writing the same url from sharing
            // one .part file. The final name has no suffix.
            tmp = new File(dir, sha(url) + ".part" + Thread.currentThread().getId());
            typeFile = new File(dir, sha(url) + ".type");
            this.type = type;
            out = new BufferedOutputStream(new FileOutputStream(tmp), 65536);
        }

        /**
         * expected is the server's content length, or a non-positive value when that length is
         * unknown, which skips the size check.
         */
        void commit(Context ctx, long expected) {
            try {
                // Closing first flushes the buffer, so tmp.length() below counts every written
                // byte.
                out.close();
                // Empty, failed and truncated files are deleted rather than cached. For example,
                // 400 bytes written against an expected 1000 is dropped.
                if (failed || tmp.length() == 0 || (expected > 0 && tmp.length() != expected)) {
                    tmp.delete();
                    return;
                }
                // The type companion is written before the rename, so once the data file appears
                // under its final name its type is already stored. A null type is stored as empty
                // text.
                try (OutputStream o = new FileOutputStream(typeFile)) {
                    o.write((type == null ? "" : type).getBytes(StandardCharsets.UTF_8));
                }
                // If the rename fails, the temp file is dropped and nothing is cached. Only a
                // successful store can schedule a trim.
                if (!tmp.renameTo(dst)) tmp.delete();
                else trimSoon(ctx);
            } catch (IOException e) {
                tmp.delete();
            }
        }

        /**
         * Marks the write as failed so that any later commit discards it, then removes the partial
         * file. An error on close is ignored.
         */
        void abort() {
            failed = true;
            try { out.close(); } catch (IOException e) {}
            tmp.delete();
        }
    }

    /**
     * Copies every byte the consumer reads into the pending file without changing what the
     * consumer sees. A cache write error only stops the copying.
     */
    static final class TeeInput extends FilterInputStream {
        private final MediaCache.Pending p;
        TeeInput(InputStream in, MediaCache.Pending p) { super(in); this.p = p; }
        @Override public int read() throws IOException {
            int b = super.read();
            // Once failed is set, nothing more is written, and the caller keeps reading the
            // network stream as normal.
            if (b >= 0 && !p.failed) try { p.out.write(b); } catch (IOException e) { p.failed = true; }
            return b;
        }
        /**
         * FilterInputStream.read(byte[]) calls this three-argument read, so the buffered reads in
         * download are copied here.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0 && !p.failed) try { p.out.write(b, off, n); } catch (IOException e) { p.failed = true; }
            return n;
        }
    }

    private static final long LIMIT = 700L << 20; // 700 MiB
    /**
     * Accepts only a media or audio path with a name of 4 to 200 letters, digits, dots,
     * underscores or hyphens. Query strings and nested paths do not match.
     */
    private static final Pattern PATH =
        Pattern.compile("^/api/(media|audio)/[A-Za-z0-9._-]{4,200}$");

    /** Only plain media/audio paths, with no referrer, are cacheable. */
    static boolean cacheable(String url, String referrer) {
        // Any non-empty referrer disables caching. prefetch passes "", so its urls get past this
        // check.
        if (referrer != null && !referrer.isEmpty()) return false;
        return url != null && PATH.matcher(url).matches();
    }

    static boolean isAudio(String url) {
        return url.startsWith("/api/audio/");
    }

    // ── paths ───────────────────────────────────────────────────────────────

    private static String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Uses the first 16 digest bytes, which gives a 32-character lowercase hex name with
            // no dot. trim relies on that to tell data files from their companions.
            for (int i = 0; i < 16; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (Exception e) {
            // Used if the digest is unavailable. This hex name has no dot either.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "media-cache");
    }

    private static File dir(Context ctx) {
        // Each account gets its own subfolder, named by a hash of its id. With no signed-in id, or
        // if the folder cannot be created, callers get null and treat the url as uncached.
        String uid = SessionStore.id(ctx);
        if (uid.isEmpty()) return null;
        File d = new File(root(ctx), sha(uid));
        return d.isDirectory() || d.mkdirs() ? d : null;
    }

    // ── reads ───────────────────────────────────────────────────────────────

    static File get(Context ctx, String url) {
        File d = dir(ctx);
        if (d == null) return null;
        File f = new File(d, sha(url));
        // A zero-length file counts as a miss.
        if (!f.isFile() || f.length() == 0) return null;
        // Refreshing the modification time marks the entry as recently used, which is the order
        // trim evicts by.
        f.setLastModified(System.currentTimeMillis()); // LRU touch
        return f;
    }

    static String type(Context ctx, String url) {
        File d = dir(ctx);
        if (d == null) return null;
        File f = new File(d, sha(url) + ".type");
        try {
            // A missing, unreadable or empty companion falls through to a guess from the url's
            // extension.
            String stored = new String(readAll(new FileInputStream(f)),
                StandardCharsets.UTF_8).trim();
            return stored.isEmpty() ? guess(url) : stored;
        } catch (IOException e) {
            return guess(url);
        }
    }

    private static String guess(String url) {
        // Lower-casing lets ".JPG" and ".jpg" match alike. Unknown extensions get the generic
        // binary type.
        String u = url.toLowerCase(Locale.ROOT);
        if (u.endsWith(".jpg") || u.endsWith(".jpeg")) return "image/jpeg";
        if (u.endsWith(".png")) return "image/png";
        if (u.endsWith(".webp")) return "image/webp";
        if (u.endsWith(".gif")) return "image/gif";
        if (u.endsWith(".webm")) return "audio/webm";
        if (u.endsWith(".m4a") || u.endsWith(".mp4")) return "audio/mp4";
        if (u.endsWith(".mp3")) return "audio/mpeg";
        if (u.endsWith(".ogg") || u.endsWith(".oga")) return "audio/ogg";
        if (u.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    // ── writes (teeing an in-flight download) ───────────────────────────────

    static MediaCache.Pending begin(Context ctx, String url, String type) {
        // Returns null when there is no account folder or the temp file cannot be opened.
        File d = dir(ctx);
        if (d == null) return null;
        try {
            return new Pending(d, url, type);
        } catch (IOException e) {
            return null;
        }
    }

    // ── downloads policy ────────────────────────────────────────────────────

    /** "all" | "wifi" | "mobile" | "off". */
    static String autoDownload(Context ctx) {
        String s = ctx.getSharedPreferences("page-storage", Context.MODE_PRIVATE)
            .getString("fk-auto-download", "all");
        // Any stored value other than the three named ones, including no value at all, is treated
        // as "all".
        return "wifi".equals(s) || "mobile".equals(s) || "off".equals(s) ? s : "all";
    }

    static boolean allowedNow(Context ctx) {
        String pref = autoDownload(ctx);
        if ("off".equals(pref)) return false;
        try {
            ConnectivityManager cm =
                ctx.getSystemService(ConnectivityManager.class);
            NetworkCapabilities nc =
                cm.getNetworkCapabilities(cm.getActiveNetwork());
            // No capabilities for the active network means no download.
            if (nc == null) return false;
            boolean cell = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            // "wifi" accepts any active transport that is not cellular, so Ethernet counts too.
            // "mobile" accepts only cellular.
            if ("wifi".equals(pref)) return !cell;
            if ("mobile".equals(pref)) return cell;
            return true;
        } catch (Exception e) {
            // Any failure while querying connectivity denies the download.
            return false;
        }
    }

    // ── prefetch ────────────────────────────────────────────────────────────

    private static final ExecutorService fetcher =
        Executors.newSingleThreadExecutor(r -> {
            // The single daemon thread runs at minimum priority, so downloads and trims run one at
            // a time and never in parallel.
            Thread t = new Thread(r, "media-prefetch"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
        });
    /**
     * Urls that are queued or downloading. When add returns false, a duplicate request for the
     * same url is skipped.
     */
    private static final Set<String> queued = Collections.synchronizedSet(new HashSet<>());
    private static final Object trimLock = new Object();
    /**
     * Time of the last scheduled trim. It is read and written only by trimSoon.
     */
    private static long lastTrim;

    /** Queues background downloads of up to 60 uncached urls. */
    static void prefetch(Context ctx, Collection<String> urls) {
        // Queued tasks keep the application context rather than the caller's context.
        Context app = ctx.getApplicationContext();
        if (!allowedNow(app) || !OfflineSync.connected(app)) return;
        int started = 0;
        for (String url : urls) {
            // At most 60 new downloads are queued per call. Urls that are cached, uncacheable or
            // already queued do not count.
            if (started >= 60) return;
            if (!cacheable(url, "") || get(app, url) != null || !queued.add(url)) continue;
            started++;
            fetcher.execute(() -> {
                try {
                    // The policy is checked again when the task runs, because the network may have
                    // changed while the task waited in the queue.
                    if (allowedNow(app)) download(app, url);
                } catch (Exception e) {
                } finally {
                    // Removing the url even after a failure lets a later prefetch try it again.
                    queued.remove(url);
                }
            });
        }
    }

    private static void download(Context ctx, String url) throws IOException {
        // The url may have been cached by another path since it was queued.
        if (get(ctx, url) != null || !OfflineSync.connected(ctx)) return;
        String token = SessionStore.read(ctx).optString("token");
        if (token.isEmpty()) return;
        HttpURLConnection conn = NativeApi.connection(url, token, "GET", "fa");
        // Allows up to 120 seconds between reads.
        conn.setReadTimeout(120_000);
        try {
            // Any status other than 200 ends the download without caching.
            if (conn.getResponseCode() != 200) return;
            Pending pending = begin(ctx, url, conn.getContentType());
            if (pending == null) return;
            try (InputStream in = new TeeInput(conn.getInputStream(), pending)) {
                byte[] buf = new byte[65536];
                // Reading to the end is what fills the cache. The bytes in buf are thrown away
                // here.
                while (in.read(buf) > 0) {}
            } catch (IOException e) {
                // On a read error, the partial file is removed before the exception reaches the
                // task, which ignores it.
                pending.abort();
                throw e;
            }
            // getContentLengthLong returns -1 when the length is unknown, and commit then skips
            // the size check.
            pending.commit(ctx, conn.getContentLengthLong());
        } finally {
            conn.disconnect();
        }
    }

    private static void trimSoon(Context ctx) {
        long now = System.currentTimeMillis();
        // At most one trim is scheduled per 60 seconds. Commits in between rely on that trim or
        // the next one.
        if (now - lastTrim < 60_000) return;
        lastTrim = now;
        // The trim runs on the prefetch thread, behind any downloads already queued.
        fetcher.execute(() -> trim(ctx));
    }

    /** Once over the limit, deletes least-recently-used files down to 85% of it. */
    static void trim(Context ctx) {
        // The lock stops an explicit trim call and a scheduled one from listing and deleting at
        // the same time.
        synchronized (trimLock) {
            File[] dirs = root(ctx).listFiles();
            if (dirs == null) return;
            List<File> files = new ArrayList<>();
            long total = 0;
            // Files from every account folder are pooled, so one account's entries can be evicted
            // to make room for another's.
            for (File d : dirs) {
                File[] entries = d.listFiles();
                if (entries == null) continue;
                for (File f : entries) {
                    // skips ".type" and ".part" companions
                    if (f.getName().contains(".")) continue;
                    files.add(f);
                    total += f.length();
                }
            }
            // For example, 750 MiB in total exceeds the 700 MiB limit and starts eviction. At or
            // under the limit nothing is deleted.
            if (total <= LIMIT) return;
            // Oldest modification time first, which means the entry least recently stored or read
            // through get.
            files.sort(Comparator.comparingLong(File::lastModified));
            for (File f : files) {
                // 623,902,720 is 0.85 × 734,003,200, the limit in bytes. Deletion stops once the
                // running total reaches it.
                if (total <= 623_902_720L) break;
                total -= f.length();
                f.delete();
                // The type companion is removed along with its data file, so no orphan is left.
                new File(f.getPath() + ".type").delete();
            }
        }
    }

    static void clear(Context ctx) {
        // Removes every account's cached files and the cache root folder itself.
        deleteTree(root(ctx));
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first, because a directory can only be deleted once it is empty.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static byte[] readAll(InputStream in) throws IOException {
        // The passed stream is closed even if a read fails.
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }
}
