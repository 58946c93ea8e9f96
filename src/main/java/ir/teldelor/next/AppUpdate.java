/*
 * Fetches a small JSON release feed on a background thread, picks the asset for the device's first
 * supported ABI and, when its version code exceeds 56, builds and shows an update sheet on the
 * main thread. Tapping the primary button starts a download thread that first reuses a cached apk
 * whose sha256 matches, then tries a patch against the installed apk, and otherwise downloads the
 * full file with HTTP range resume. The resulting apk must match the offered sha256 and pass
 * package, version and signer checks before a PackageInstaller session is committed. Static fields
 * shared by the threads and the activity callbacks allow one check or sheet at a time, remember a
 * postponement until onLeave, and hold an apk that waits for the install-unknown-apps permission
 * until onReturn or the next sheet for the same version.
 */
package ir.teldelor.next;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the update feed when a screen opens, offers a newer release in a bottom sheet, and
 * downloads, verifies and installs it. An optional update can be postponed; a required one cannot.
 */
final class AppUpdate {
    /**
     * fetch appends "?v=56" to this URL, and trustedUrl accepts its host.
     */
    static final String FEED = "https://app.updates.example/android/latest.json";

    /**
     * All view changes made on behalf of the worker threads are posted through this handler,
     * because views must be touched on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set when a check starts. It is cleared in the posted callback when no sheet is shown, and
     * otherwise by the dialog's dismiss listener or onClose, so it stays true for as long as a
     * check or a sheet is live.
     */
    private static boolean busy = false;
    // Set when the user postpones the offer; cleared again by onLeave().
    private static boolean laterThisOpening = false;
    /**
     * Assigned just before the download thread starts and cleared in that thread's finally block.
     * It is volatile because the main thread reads it in cancelDownload and in the secondary
     * button's listener.
     */
    private static volatile Thread download;
    // The verified apk waiting for the install-unknown-apps permission; installed from onReturn().
    private static File pendingFile;
    /**
     * Always set and cleared together with pendingFile. install sets both, and onReturn clears
     * both.
     */
    private static JSONObject pending;
    // The sheet on screen, closed with its screen by onClose.
    private static Dialog sheet;

    /** A screen just came on top — check now. One at a time, and not once the user has postponed
        the offer. */
    static void onOpen(Activity activity) {
        // A second screen opening while a check or a sheet is live does nothing. A postponement
        // also blocks every check until onLeave clears it.
        if (busy || laterThisOpening) return;
        busy = true;
        // The network call runs off the main thread, where the platform would reject it.
        new Thread(() -> {
            JSONObject offer;
            try {
                offer = fetch();
            } catch (Exception e) {
                // A network failure is not shown — try again next time.
                Log.i("AppUpdate", "check failed: " + e.getClass().getSimpleName());
                offer = null;
            }
            final JSONObject found = offer;
            // The activity may have finished during the fetch, so it is checked again on the main
            // thread before a dialog is attached to its window.
            main.post(() -> {
                if (found == null || !newer(found) || activity.isFinishing() || activity.isDestroyed()) {
                    // This is the only place busy is released when no sheet is shown. Once a sheet
                    // exists, its dismiss listener or onClose releases it.
                    busy = false;
                    return;
                }
                show(activity, found);
            });
        }, "app-update-check").start();
    }

    /** The screen was left — an earlier "later" no longer counts. */
    static void onLeave() {
        // A leave that happens while a check or sheet is live keeps the flag. That way a "later"
        // chosen on that sheet is not lost before the sheet closes.
        if (!busy) laterThisOpening = false;
    }

    /** The screen is destroyed: its download stops, its sheet closes and busy is released, so the
        next screen checks again. */
    static void onClose() {
        cancelDownload();
        if (sheet != null) {
            // Released here and not by the dismiss listener, which would run only after the next
            // screen's onOpen, or else during its check.
            sheet.setOnDismissListener(null);
            sheet.dismiss();
            busy = false;
        }
        sheet = null;
    }

    /** The user came back, possibly from the screen that grants the install permission. */
    static void onReturn(Activity activity) {
        // Nothing waits unless install stored an apk because the permission was missing.
        if (pending == null || pendingFile == null) return;
        // Still no permission: both fields stay set, so a later return can try again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) return;
        JSONObject offer = pending;
        File apk = pendingFile;
        // Both fields are cleared before installing, so a second onReturn cannot open a second
        // session for the same apk.
        pending = null;
        pendingFile = null;
        install(activity, offer, apk);
    }

    /** True when the feed offers a higher version of this package. */
    static boolean newer(JSONObject offer) {
        // Example: versionCode 57 with no "package" key uses the default, which equals the
        // expected package, so the result is true. A versionCode of 56, or a missing one (optInt
        // gives 0), returns false.
        return offer.optInt("versionCode") > BuildConfig.VERSION_CODE
                && BuildConfig.APPLICATION_ID.equals(offer.optString("package", BuildConfig.APPLICATION_ID));
    }

    /** A required update is offered without a "later" — either the release says so, or this build
        is below the release's minimum version. */
    static boolean required(JSONObject offer) {
        // Example: "required" absent with minVersionCode 60 gives true. With both keys absent, the
        // defaults false and 0 make the update optional.
        return offer.optBoolean("required", false)
                || offer.optInt("minVersionCode", 0) > BuildConfig.VERSION_CODE;
    }

    /** The newest release for this device's ABI, or null when there is none or it isn't trusted. */
    static JSONObject fetch() throws Exception {
        HttpURLConnection con = (HttpURLConnection)
                new URL(FEED + "?v=56").openConnection();
        try {
            con.setConnectTimeout(10_000);
            con.setReadTimeout(10_000);
            con.setUseCaches(false);
            con.setRequestProperty("Cache-Control", "no-cache");
            // Redirects are not followed.
            con.setInstanceFollowRedirects(false);
            // Because redirects are not followed, a 3xx answer also ends here and the check yields
            // null.
            if (con.getResponseCode() != 200) return null;
            JSONObject latest;
            try (InputStream in = con.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int total = 0;
                for (int read; (read = in.read(buf)) > 0; ) {
                    // The feed is small; anything larger is refused.
                    if ((total += read) > 65536) throw new IOException("feed too large");
                    body.write(buf, 0, read);
                }
                latest = new JSONObject(new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }
            JSONObject asset = null;
            // Without an "apks" object, the top-level url, size and sha256 are used as they stand.
            // With one, the ABIs are tried in Build.SUPPORTED_ABIS order and the first match wins.
            JSONObject apks = latest.optJSONObject("apks");
            if (apks != null) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    asset = apks.optJSONObject(abi);
                    if (asset != null) {
                        break;
                    }
                }
                if (asset == null) {
                    // The feed lists per-ABI assets but none fits this device, so nothing is
                    // offered.
                    return null;
                }
                // The chosen asset's fields are copied to the top level, so later code reads url,
                // size, sha256 and patches from one place whatever form the feed used.
                latest.put("url", asset.optString("url"))
                        .put("size", asset.optLong("size"))
                        .put("sha256", asset.optString("sha256"));
                if (asset.optJSONArray("patches") != null) {
                    latest.put("patches", asset.optJSONArray("patches"));
                }
            }
            // The download must come from a trusted URL and carry a well-formed sha256.
            if (!trustedUrl(latest.optString("url"))
                    || !latest.optString("sha256").matches("[0-9a-f]{64}")) {
                // The pattern accepts only lowercase hex, which is the form sha256() produces. The
                // later equals() comparisons rely on that.
                return null;
            }
            return latest;
        } finally {
            // Runs on every path, including a thrown oversize or JSON error.
            con.disconnect();
        }
    }

    /**
     * Extends IOException so get can throw it under its declared signature. The catch blocks list
     * it ahead of the generic Exception, so a user cancel shows the "stopped" message instead of a
     * failure.
     */
    private static final class CancelledException extends IOException {}

    /** Only https URLs on the update hosts are trusted. */
    static boolean trustedUrl(String url) {
        try {
            // A malformed or empty URL (optString gives "" for a missing key) throws, and the
            // method returns false.
            java.net.URL parsed = new java.net.URL(url);
            String host = parsed.getHost();
            if (!"https".equals(parsed.getProtocol())
                    && !("https://app.updates.example".startsWith("http://")
                    && url.startsWith("https://app.updates.example"))) {
                return false;
            }
            // Hosts are compared exactly, so a subdomain of a listed host or a longer host that
            // merely contains one is rejected.
            return host.equals(Uri.parse(FEED).getHost())
                    || host.equals("updates.example") || host.equals("app.updates.example");
        } catch (Exception e) {
            return false;
        }
    }

    static void show(Activity activity, JSONObject offer) {
        // fa picks the first string of every pair below and a right-to-left layout.
        final boolean fa = !L.en();
        final boolean mandatory = required(offer);
        final WidgetTheme theme = new WidgetTheme(activity);
        final float density = activity.getResources().getDisplayMetrics().density;

        final Sheet s = new Sheet();
        final Dialog dialog = s.dialog = new Dialog(activity);
        sheet = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A required sheet ignores the back key. Touches outside never close either kind, so an
        // optional sheet closes only by back or "Later".
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(24 * density), Math.round(14 * density),
                Math.round(24 * density), Math.round(22 * density));
        card.setLayoutDirection(fa ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        float corner = (theme.pro ? 28 : 0) * density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(theme.surface);
        shape.setCornerRadii(new float[]{corner, corner, corner, corner, 0, 0, 0, 0});
        if (!theme.pro) shape.setStroke(Math.max(1, Math.round(1.5f * density)), theme.fg);
        card.setBackground(shape);

        // A grab handle at the top of the sheet. Decorative only.
        View grip = new View(activity);
        GradientDrawable gripShape = new GradientDrawable();
        gripShape.setColor(withAlpha(theme.fg, 0.2f));
        gripShape.setCornerRadius(4 * density);
        grip.setBackground(gripShape);
        LinearLayout.LayoutParams gripLp = new LinearLayout.LayoutParams(
                Math.round(44 * density), Math.round(5 * density));
        gripLp.gravity = Gravity.CENTER_HORIZONTAL;
        gripLp.bottomMargin = Math.round(18 * density);
        card.addView(grip, gripLp);

        TextView eyebrow = text(activity, theme.acc, 12, true);
        // U+2066 and U+2069 are the Unicode left-to-right isolate and pop-directional-isolate
        // marks. They keep the version string's dots and digits in order inside right-to-left
        // text.
        eyebrow.setText((fa ? "نسخهٔ " : "Version ") + '\u2066'
                + WidgetArtwork.digits(offer.optString("versionName")) + '\u2069');
        card.addView(eyebrow, wrap(0));

        s.title = text(activity, theme.fg, 22, true);
        s.title.setText(fa ? "نسخهٔ تازه آماده‌ست" : "A new version is ready");
        card.addView(s.title, wrap(Math.round(4 * density)));

        // The server's note when it has one, otherwise a generic line.
        String notes = offer.optString(fa ? "notes_fa" : "notes_en", offer.optString("notes_fa"));
        s.body = text(activity, theme.muted, 14.5f, false);
        // If notes_en is absent, notes_fa is shown instead. If both are absent, the empty default
        // selects the generic line.
        s.body.setText(!notes.isEmpty() ? notes
                : (fa ? "رفع اشکال و بهبودها." : "Fixes and improvements."));
        s.body.setLineSpacing(0, 1.35f);
        card.addView(s.body, wrap(Math.round(10 * density)));

        // Hidden until a download starts.
        s.bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar works in thousandths. progress() scales bytes to this range, and success sets it
        // to 1000.
        s.bar.setMax(1000);
        s.bar.setProgress(0);
        s.bar.setVisibility(View.GONE);
        s.bar.setProgressTintList(android.content.res.ColorStateList.valueOf(theme.acc));
        s.bar.setProgressBackgroundTintList(
                android.content.res.ColorStateList.valueOf(withAlpha(theme.fg, 0.25f)));
        // -1 is MATCH_PARENT, so the bar spans the card.
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, Math.round(8 * density));
        barLp.topMargin = Math.round(20 * density);
        card.addView(s.bar, barLp);

        s.status = text(activity, theme.muted, 13, false);
        s.status.setVisibility(View.GONE);
        card.addView(s.status, wrap(Math.round(8 * density)));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        s.primary = button(activity, theme, true, fa ? "به‌روزرسانی" : "Update");
        s.secondary = button(activity, theme, false, fa ? "بعداً" : "Later");
        // Width 0 with weight 1 gives the primary button all the space "Later" does not use. On a
        // required sheet it fills the row.
        row.addView(s.primary, new LinearLayout.LayoutParams(0,
                Math.round(52 * density), 1));
        // s.secondary is always created, because start() and reset() set its text. It is added to
        // the row only for an optional update.
        if (!mandatory) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Math.round(52 * density));
            lp.setMarginStart(Math.round(10 * density));
            row.addView(s.secondary, lp);
        } else {
            TextView required = text(activity, theme.muted, 12.5f, false);
            required.setText(fa ? "برای ادامهٔ کار با فکرهات این به‌روزرسانی لازمه."
                    : "This update is required to keep using TELDELOR.");
            card.addView(required, wrap(Math.round(12 * density)));
        }
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = Math.round(22 * density);
        card.addView(row, rowLp);

        // Before a download starts, "Later" records the postponement and dismisses the sheet.
        // start() replaces this listener.
        s.secondary.setOnClickListener(v -> {
            laterThisOpening = true;
            cancelDownload();
            dialog.dismiss();
        });
        s.primary.setOnClickListener(v -> start(activity, offer, s));
        // Fires after both cancel and dismiss. Besides onClose, it is the one place busy is cleared
        // once a sheet has been shown.
        dialog.setOnDismissListener(d -> busy = false);
        // Back on an optional sheet is treated like "Later".
        dialog.setOnCancelListener(d -> {
            laterThisOpening = true;
            cancelDownload();
        });
        dialog.setContentView(card);

        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets only the card's own drawable show, so its
            // rounded corners are visible.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
            // Uses the platform input-method animation for the sheet's entry and exit.
            w.getAttributes().windowAnimations = android.R.style.Animation_InputMethod;
            // On wide screens the sheet becomes a centred card.
            int sw = activity.getResources().getConfiguration().smallestScreenWidthDp;
            // Example: a smallest width of 800 dp gives a 480 dp card in the centre. At 411 dp the
            // sheet stays full-width at the bottom.
            if (sw >= 600) {
                w.setLayout(Math.round(480 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
                w.setGravity(Gravity.CENTER);
                // setCornerRadius replaces the per-corner radii, so all four corners round. When
                // corner is 0 they stay square.
                shape.setCornerRadius(corner);
            }
        }
        dialog.show();
        Log.i("AppUpdate", "offered " + offer.optInt("versionCode") + (mandatory ? " required" : ""));
        // Resume an install that was waiting on the install permission for this version.
        SharedPreferences prefs = activity.getSharedPreferences("app-update", Context.MODE_PRIVATE);
        // The default 0 never matches an offer that passed newer(), so only the version that was
        // waiting for the permission resumes.
        int waitingFor = prefs.getInt("resume", 0);
        if (waitingFor == offer.optInt("versionCode")) {
            // The key is removed before the permission check, so the resume is tried once. If the
            // permission is still missing, the user taps Update again.
            prefs.edit().remove("resume").apply();
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                Log.i("AppUpdate", "resuming after permission");
                start(activity, offer, s);
            }
        }
    }

    private static void start(Activity activity, JSONObject offer, Sheet s) {
        final boolean fa = !L.en();
        // Disabled so that a second tap cannot start another download thread while one runs.
        s.primary.setEnabled(false);
        s.primary.setAlpha(0.55f);
        s.primary.setText(fa ? "در حال دانلود…" : "Downloading…");
        s.secondary.setText(fa ? "لغو" : "Cancel");
        s.bar.setVisibility(View.VISIBLE);
        s.status.setVisibility(View.VISIBLE);
        s.status.setText(fa ? "شروع دانلود…" : "Starting download…");

        final String url = offer.optString("url");
        final File dir = new File(activity.getCacheDir(), "updates");
        dir.mkdirs();
        // Remove files left from other versions.
        for (File stale : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
            if (!stale.getName().startsWith("teldelor-" + offer.optInt("versionCode"))) stale.delete();
        }
        // Same version → same file → resume. The version code is in the name, so a partial
        // file of another version is never taken for this one.
        final File partFile = new File(dir, "teldelor-" + offer.optInt("versionCode") + ".part");
        final File apkFile = new File(dir, "teldelor-" + offer.optInt("versionCode") + ".apk");
        // 0 when the feed gives no size. get then treats the expected size as unknown.
        final long size = offer.optLong("size", 0);

        // The thread tries, in order, the cached apk, a patch and then a full download. Each path
        // leaves apkFile holding bytes that match the offered sha256 before verify runs.
        download = new Thread(() -> {
            try {
                // A complete apk from an earlier attempt is reused when its sha256 still matches.
                if (apkFile.exists() && sha256(apkFile).equals(offer.optString("sha256"))) {
                    // Nothing to download; it is verified below.
                } else if (!patched(activity, offer, dir, apkFile, s)) {
                    get(url, partFile, size, (got, total) -> main.post(() -> progress(s, got, total)));
                    if (!sha256(partFile).equals(offer.optString("sha256"))) {
                        // A file with the wrong hash is not resumed from.
                        partFile.delete();
                        throw new IOException("checksum");
                    }
                    // Any older apk here failed the hash check above, so it is removed before the
                    // verified part file takes its name.
                    if (apkFile.exists()) apkFile.delete();
                    if (!partFile.renameTo(apkFile)) throw new IOException("rename");
                }
                // Throws IOException("signature") on any mismatch. The generic catch maps that to
                // the safety-check message.
                verify(activity, apkFile, offer);
                main.post(() -> {
                    s.status.setText(fa ? "آمادهٔ نصب" : "Ready to install");
                    s.bar.setProgress(1000);
                    s.primary.setText(fa ? "در حال نصب…" : "Installing…");
                    // Runs on the main thread. install starts its own thread for the copy into the
                    // session.
                    install(activity, offer, apkFile);
                });
            } catch (InterruptedIOException | CancelledException e) {
                // The partial file stays, so the download can continue later.
                main.post(() -> reset(s, fa ? "دانلود متوقف شد؛ هر وقت خواستی ادامه می‌ده."
                        : "Download stopped. You can continue it any time."));
            } catch (Exception e) {
                Log.w("AppUpdate", "download failed: " + e.getMessage());
                final String message;
                // Matches the exact messages thrown by this class's checksum and verify steps. Any
                // other text is treated as a network failure.
                if ("checksum".equals(e.getMessage()) || "signature".equals(e.getMessage())) {
                    message = fa ? "فایل دانلودشده از بررسی امنیتی رد نشد و نصب نشد. دوباره امتحان کن."
                            : "The downloaded file didn’t pass the safety check, so it wasn’t installed. Try again.";
                } else {
                    // Network failures keep the partial file, so the retry continues from there.
                    message = fa
                            ? "دانلود کامل نشد. اینترنت رو بررسی کن و دوباره بزن؛ از همون‌جا ادامه می‌ده."
                            : "Download didn’t finish. Check your connection and try again; it continues where it stopped.";
                }
                main.post(() -> reset(s, message));
            } finally {
                // Cleared on every outcome, so the secondary button can tell whether a download is
                // still running.
                download = null;
            }
        }, "app-update-download");
        download.start();

        // Replaces the "Later" listener. While a download runs it cancels. Once the download has
        // ended, it postpones and dismisses.
        s.secondary.setOnClickListener(v -> {
            if (download != null) cancelDownload(); else { laterThisOpening = true; s.dialog.dismiss(); }
        });
    }

    /** Back to a state the user can act on. */
    private static void reset(Sheet s, String message) {
        final boolean fa = !L.en();
        // Leaves the listeners installed by start(). "Try again" calls start() again, which
        // resumes from the kept part file.
        s.status.setText(message);
        s.primary.setEnabled(true);
        s.primary.setAlpha(1f);
        s.primary.setText(fa ? "دوباره" : "Try again");
        s.secondary.setText(fa ? "بعداً" : "Later");
    }

    private static void progress(Sheet s, long got, long total) {
        // Example: 3,000,000 of 12,000,000 bytes gives 250, a quarter of the bar. Math.min caps it
        // if got passes total. When the total is unknown, the bar is left as it is.
        if (total > 0) s.bar.setProgress((int) Math.min(1000, got * 1000 / total));
        final boolean fa = !L.en();
        // Divides by 1e6, so sizes are decimal megabytes. Locale.US fixes '.' as the separator
        // that the replace below expects. Example: 3,456,789 bytes becomes "3.5".
        final String mb = String.format(java.util.Locale.US, "%.1f", got / 1e6);
        final String totalMb = total > 0 ? String.format(java.util.Locale.US, "%.1f", total / 1e6) : "?";
        s.status.setText(WidgetArtwork.digits(fa ? mb.replace('.', '٫') + " از " + totalMb.replace('.', '٫') + " مگ"
                : mb + " of " + totalMb + " MB"));
    }

    /** Builds the new apk from a patch against the installed one, when the release has a patch
        for it. Returns false when the full apk has to be downloaded instead. */
    private static boolean patched(Activity activity, JSONObject offer, File dir, File apkFile,
                                   Sheet s) throws IOException {
        JSONArray patches = offer.optJSONArray("patches");
        // No patches in the offer means a full download.
        if (patches == null || patches.length() == 0) return false;
        File patch = new File(dir, "teldelor-" + offer.optInt("versionCode") + ".patch");
        File next = new File(dir, "teldelor-" + offer.optInt("versionCode") + ".rebuilt");
        try {
            // sourceDir is the installed base apk. Its hash selects the patch whose from_sha256
            // matches, and if several match, the last one wins.
            File base = new File(activity.getApplicationInfo().sourceDir);
            String installed = sha256(base);
            JSONObject mine = null;
            for (int i = 0; i < patches.length(); i++) {
                JSONObject p = patches.optJSONObject(i);
                if (p != null && installed.equals(p.optString("from_sha256"))) mine = p;
            }
            // The patch must pass the same URL and hash-format checks that fetch applies to the
            // full apk.
            if (mine == null || !trustedUrl(mine.optString("url"))
                    || !mine.optString("sha256").matches("[0-9a-f]{64}")) return false;

            long size = mine.optLong("size", 0);
            get(mine.optString("url"), patch, size,
                    (got, total) -> main.post(() -> progress(s, got, total)));
            // A patch with the wrong hash is deleted rather than resumed, and the caller falls
            // back to the full download.
            if (!sha256(patch).equals(mine.optString("sha256"))) {
                patch.delete();
                return false;
            }
            boolean fa = !L.en();
            main.post(() -> s.status.setText(fa ? "در حال آماده‌سازی به‌روزرسانی…"
                    : "Preparing the update…"));
            // ApkPatch.apply writes next from the installed apk and the patch.
            ApkPatch.apply(base, patch, next);
            // The rebuilt apk must match the release's sha256 exactly.
            if (!sha256(next).equals(offer.optString("sha256"))) {
                // Both files are removed, so a retry downloads the patch afresh.
                next.delete();
                patch.delete();
                return false;
            }
            if (apkFile.exists()) apkFile.delete();
            if (!next.renameTo(apkFile)) {
                next.delete();
                return false;
            }
            patch.delete();
            Log.i("AppUpdate", "applied " + size + "-byte patch");
            return true;
        } catch (InterruptedIOException | CancelledException e) {
            throw e;
        } catch (Exception e) {
            Log.w("AppUpdate", "patch failed, full download: " + e.getMessage());
            next.delete();
            patch.delete();
            return false;
        }
    }

    /**
     * Called from the download thread with the bytes written so far and the total, where -1 means
     * unknown.
     */
    interface Progress {
        void on(long got, long total);
    }

    /** Interrupting the download thread cancels the download; the partial file stays. */
    static void cancelDownload() {
        Thread t = download;
        // get checks the interrupt flag after each read, so a cancel takes effect at the next
        // chunk.
        if (t != null) t.interrupt();
    }

    /** Downloads url into part, resuming from the part's current length when the server answers
        with a range. */
    static void get(String url, File part, long expectedSize, Progress onProgress) throws IOException {
        long have = part.exists() ? part.length() : 0;
        // Example: a 5 MB part against an expected 4 MB is discarded, and the download starts from
        // byte 0.
        if (expectedSize > 0 && have > expectedSize) {
            // Larger than the expected file — not a usable partial.
            part.delete();
            have = 0;
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(15_000);
            con.setReadTimeout(30_000);
            con.setInstanceFollowRedirects(false);
            // Open-ended range. For example, have = 1,048,576 sends "bytes=1048576-".
            if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
            int code = con.getResponseCode();
            if (code == 200) {
                // Zeroing have also makes the FileOutputStream below truncate instead of append,
                // so the full body replaces the stale part.
                have = 0; // asked for a range and got the whole thing — start clean
            } else if (code != 206) {
                throw new IOException("http " + code);
            }
            // -1 when the server sends no length.
            long contentLength = con.getContentLengthLong();
            long total = expectedSize > 0 ? expectedSize
                    : contentLength > 0 ? contentLength + have : -1;
            try (InputStream in = new BufferedInputStream(con.getInputStream());
                 OutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buf = new byte[32768];
                long lastReport = 0;
                for (int read; (read = in.read(buf)) > 0; ) {
                    // Checked after a read but before the write, so the chunk just read is dropped
                    // and the part file ends on the last chunk written.
                    if (Thread.currentThread().isInterrupted()) {
                        // Cancelled by the user, not a failed connection.
                        throw new CancelledException();
                    }
                    out.write(buf, 0, read);
                    have += read;
                    // Stops a body that outgrows the feed's size, instead of filling the cache.
                    if (expectedSize > 0 && have > expectedSize) throw new IOException("too large");
                    long now = System.currentTimeMillis();
                    // Reports at most about every 120 ms, so the main thread is not flooded with
                    // posts.
                    if (now - lastReport > 120) {
                        onProgress.on(have, total);
                        lastReport = now;
                    }
                }
                // A final report after the loop, so the last bytes are shown even when they
                // arrived within the throttle window.
                onProgress.on(have, total);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Streams the whole file through SHA-256 and returns 64 lowercase hex characters, two per
     * byte. A missing file throws.
     */
    static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int read; (read = in.read(buf)) > 0; ) md.update(buf, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The archive must be this package, a strictly newer version matching the offer, and signed
        by the same key as the installed copy; otherwise it throws. */
    static void verify(Context context, File apk, JSONObject offer) throws Exception {
        PackageManager pm = context.getPackageManager();
        // From API 28, signing certificates come from signingInfo. Earlier releases use the older
        // signatures field.
        int archiveFlags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), archiveFlags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), archiveFlags);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            throw new IOException("signature");
        }
        long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
        // Example: archive 57 with offer 57 passes. Archive 58 with offer 57, or any code of 56 or
        // less, throws.
        if (archiveCode <= BuildConfig.VERSION_CODE || archiveCode != offer.optInt("versionCode")) {
            throw new IOException("signature");
        }
        Signature[] archiveSigners = Build.VERSION.SDK_INT >= 28
                ? archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= 28
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        // Arrays.equals compares the two signer lists element by element and in order. Any
        // difference, or an empty or missing list, rejects the apk.
        if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0
                || !Arrays.equals(archiveSigners, installedSigners)) {
            throw new IOException("signature");
        }
    }

    /** Installs the apk through a PackageInstaller session. Without the install permission the
        apk is kept pending and the settings screen that grants it is opened. */
    static void install(Activity activity, JSONObject offer, File apk) {
        // Without the permission, the apk is parked in pending and pendingFile, and in the
        // "resume" preference for the sheet's own resume path.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = offer;
            pendingFile = apk;
            boolean fa = !L.en();
            // Remembered so the sheet can resume the install after the permission screen.
            activity.getSharedPreferences("app-update", Context.MODE_PRIVATE).edit()
                    .putInt("resume", offer.optInt("versionCode")).apply();
            Toast.makeText(activity,
                    fa ? "اجازهٔ نصب به‌روزرسانی رو به فکرهات بده و برگرد."
                            : "Allow TELDELOR to install updates, then come back.",
                    Toast.LENGTH_LONG).show();
            try {
                // The package URI opens the toggle for this app. If no activity handles that
                // action, the broader security settings are opened instead.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
            // The install continues later from onReturn, or from show() when the same version is
            // offered again.
            return;
        }
        // Copying the apk into the session happens off the UI thread.
        new Thread(() -> {
            try {
                PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(apk.length());
                // From API 31 the session asks to update without a confirmation prompt. Whether
                // the system honours that is decided by the platform.
                if (Build.VERSION.SDK_INT >= 31) {
                    params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session id doubles as the PendingIntent request code, so each session gets
                // its own status intent.
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (OutputStream out = session.openWrite("teldelor.apk", 0, apk.length());
                         InputStream in = new FileInputStream(apk)) {
                        byte[] buf = new byte[65536];
                        for (int read; (read = in.read(buf)) > 0; ) out.write(buf, 0, read);
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(out);
                    }
                    // From API 31 every PendingIntent must declare its mutability. It is mutable
                    // here so the installer can add status extras to the broadcast.
                    int mutable = Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_MUTABLE : 0;
                    PendingIntent result = PendingIntent.getBroadcast(activity, id,
                            new Intent(activity, UpdateReceiver.class)
                                    .setAction("ir.teldelor.UPDATE_STATUS"),
                            PendingIntent.FLAG_UPDATE_CURRENT | mutable);
                    // commit returns at once. The outcome arrives later as a broadcast to
                    // UpdateReceiver.
                    session.commit(result.getIntentSender());
                }
                Log.i("AppUpdate", "install committed " + offer.optInt("versionCode"));
            } catch (Exception e) {
                // A failure is reported on the main thread, because a Toast needs a looper.
                Log.w("AppUpdate", "install failed", e);
                main.post(() -> Toast.makeText(activity,
                        L.en() ? "The update couldn’t be installed. Try again."
                                : "نصب به‌روزرسانی انجام نشد؛ دوباره امتحان کن.", Toast.LENGTH_LONG).show());
            }
        }, "app-update-install").start();
    }

    /** A text view with the app's face, size in sp and start alignment. */
    private static TextView text(Context context, int color, float sp, boolean heavy) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(PhoneText.face(context, heavy));
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    /**
     * Full width and wrapped height, with the given top margin in pixels.
     */
    private static LinearLayout.LayoutParams wrap(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = top;
        return lp;
    }

    private static Button button(Context context, WidgetTheme theme, boolean primary, String label) {
        float density = context.getResources().getDisplayMetrics().density;
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(PhoneText.face(context, true));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setStateListAnimator(null);
        button.setPadding(Math.round(18 * density), 0, Math.round(18 * density), 0);
        GradientDrawable shape = new GradientDrawable();
        // 999 dp exceeds half of any button height here, so the shape becomes a pill. Without pro
        // it has square corners.
        shape.setCornerRadius((theme.pro ? 999 : 0) * density);
        if (primary) {
            shape.setColor(theme.pro ? theme.acc : theme.fg);
            button.setTextColor(theme.pro ? theme.onAcc : theme.bg);
        } else {
            shape.setColor(withAlpha(theme.fg, 0.08f));
            button.setTextColor(theme.fg);
        }
        button.setBackground(shape);
        button.setMinHeight(Math.round(52 * density));
        return button;
    }

    private static int withAlpha(int color, float alpha) {
        // Replaces the colour's alpha. Example: 0.2 gives round(51) = 0x33 in the top byte,
        // whatever alpha the colour had.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255f) << 24);
    }

    /** The views of the update sheet. */
    private static final class Sheet {
        Dialog dialog;
        TextView title;
        TextView body;
        TextView status;
        ProgressBar bar;
        Button primary;
        Button secondary;
    }
}
