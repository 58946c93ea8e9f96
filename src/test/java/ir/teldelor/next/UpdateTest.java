/*
 * Drives the app's update flow in Robolectric against the release files that the test places in
 * the backend's releases folder. The installed apk is read back and a release is made from it by
 * altering a block of bytes, so the server can offer a patch from the installed base. The tests
 * follow the offer sheet, the patched download and its hash, the install session and its success
 * notification, and the sheet's return on a new screen. They also cover a required release with a
 * tampered file and the checks on update addresses, packages and patch sizes. Every test starts
 * from a published, patchable, optional release, and unpublish removes those files afterwards.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The update offered by the feed, downloaded, verified and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Context app;
    /**
     * The releases folder sits next to the backend keystore named by a system property, so these
     * files are what the backend serves.
     */
    private final File releases = new File(new File(System.getProperty("backend.keystore")).getParentFile(), "releases");
    private byte[] installed, release;

    @Before public void start() throws Exception {
        Host.fresh();
        app = Host.app();
        // The notification permission is needed for the success notification checked at the end of
        // the install test.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The installed apk, and a release made from it.
        installed = Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath());
        release = installed.clone();
        // Only 2,000 bytes from the middle change, each XORed with 0x5a; for a 10,000-byte apk
        // that is bytes 5,000 to 6,999, so the release and the installed base share everything
        // else.
        for (int i = installed.length / 2; i < installed.length / 2 + 2_000; i++) release[i] ^= 0x5a;
        // Allowing package installs lets the app open an install session instead of stopping at
        // the permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        publish(false, true);
    }

    /** The server holds no release for the tests after these. */
    @After public void unpublish() {
        // File.delete returns false when a file is missing, so this runs even if a test removed
        // the base.
        for (String name : new String[] { "release.json", "app.apk", "bases/installed.apk" }) new File(releases, name).delete();
    }

    /** What the update server holds: the release, and the installed apk it can patch from. */
    private void publish(boolean required, boolean patchable) throws Exception {
        new File(releases, "bases").mkdirs();
        // Version code 57 is what later names the cached file and the install log line.
        Files.write(new File(releases, "release.json").toPath(), new JSONObject().put("versionCode", 57).put("versionName", "0.18.0")
                .put("package", app.getPackageName()).put("required", required).put("notes_fa", "یادآورهای دقیق‌تر")
                .put("notes_en", "Sharper reminders").toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(releases, "app.apk").toPath(), release);
        File base = new File(releases, "bases/installed.apk");
        // When the release is not patchable, the base is removed, so the whole release file has to
        // be downloaded.
        if (patchable) Files.write(base.toPath(), installed);
        else base.delete();
    }

    /**
     * Launching MainActivity makes it check the feed; the dialog it shows for the update is
     * returned.
     */
    private Dialog sheet() throws Exception {
        Host.launch();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The check walks the view tree depth first and compares with contentEquals, so text given as
     * any CharSequence still matches.
     */
    private static boolean says(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (says(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Robolectric's package manager keeps no signers, so the verification ends there; the install
     * session and its outcome are run from the verified file as the app runs them next.
     */
    @Test public void offeredReleaseIsPatchedCheckedAndInstalled() throws Exception {
        Dialog sheet = sheet();
        assertTrue(says(sheet.getWindow().getDecorView(), "یادآورهای دقیق‌تر"));
        assertTrue(Host.clickText(sheet.getWindow().getDecorView(), "به‌روزرسانی"));
        // The wait ends on the download-failed log, since the flow stops at the signer check; the
        // applied log shows the patch was used rather than the full file.
        Host.until(() -> ShadowLog.getLogsForTag("AppUpdate").stream().anyMatch(log -> log.msg.startsWith("download failed")));
        assertTrue("the patch was used", ShadowLog.getLogsForTag("AppUpdate").stream().anyMatch(log -> log.msg.startsWith("applied ")));
        File rebuilt = new File(app.getCacheDir(), "updates/teldelor-57.apk");
        // The file rebuilt from the base and patch must hash the same as the published release.
        assertEquals(AppUpdate.sha256(new File(releases, "app.apk")), AppUpdate.sha256(rebuilt));

        MainActivity activity = Host.launch().get();
        AppUpdate.install(activity, AppUpdate.fetch(), rebuilt);
        // fetch reads the feed again, so the install call gets the same release as the sheet did.
        Host.until(() -> ShadowLog.getLogsForTag("AppUpdate").stream().anyMatch(log -> log.msg.equals("install committed 57")));
        // Robolectric's installer reports no status; the system's installer reports the outcome so.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).setAction("ir.teldelor.UPDATE_STATUS")
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS));
        Host.until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "فکرهات به‌روز شد".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test public void theSheetOfADestroyedScreenIsOfferedAgainOnTheNext() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Host.launch();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog first = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        Host.launch();
        // The new screen has to show a dialog of its own, not the one that belonged to the
        // destroyed screen.
        Host.until(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void requiredReleaseHasNoLaterAndATamperedDownloadIsRefused() throws Exception {
        // A required release with no base: the sheet must not offer the later button, and the
        // download is the full file.
        publish(true, false);
        Dialog sheet = sheet();
        assertFalse("a required release has no later", Host.clickText(sheet.getWindow().getDecorView(), "بعداً"));
        // One bit of the served file changes after the sheet has shown the release, and the
        // refused download must leave the installer without any session.
        release[10] ^= 1;
        Files.write(new File(releases, "app.apk").toPath(), release);
        Host.clickText(sheet.getWindow().getDecorView(), "به‌روزرسانی");
        Host.until(() -> says(sheet.getWindow().getDecorView(),
                "فایل دانلودشده از بررسی امنیتی رد نشد و نصب نشد. دوباره امتحان کن."));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void foreignHostsAndPatchesThatDoNotAddUpAreRefused() throws Exception {
        // An address is refused when its host only starts with the update host, and when it uses
        // plain http; https on the exact host is accepted.
        assertFalse(AppUpdate.trustedUrl("https://app.updates.example.evil.example/app.apk"));
        assertFalse(AppUpdate.trustedUrl("http://app.updates.example/app.apk"));
        assertTrue(AppUpdate.trustedUrl("https://app.updates.example/android/app-57.apk"));
        // A feed entry with a new version code but another package name is not offered.
        assertFalse("another package is not offered", AppUpdate.newer(new JSONObject().put("versionCode", 57).put("package", "org.example.other")));

        File base = File.createTempFile("base", ".apk"), patch = File.createTempFile("patch", ".bin"), out = File.createTempFile("out", ".apk");
        Files.write(base.toPath(), installed);
        // The header's one op carries 100 while to_size declares 101, and the literal section
        // below is empty, so the patch cannot produce the declared size.
        byte[] header = new JSONObject().put("ops", new JSONArray().put(new JSONArray().put("C").put(0).put(100)))
                .put("to_size", 101).toString().getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bytes.write("FKAPKD1\n".getBytes(StandardCharsets.US_ASCII));
        // ByteBuffer writes big-endian by default, so the header length follows the magic line as
        // four big-endian bytes.
        bytes.write(java.nio.ByteBuffer.allocate(4).putInt(header.length).array());
        bytes.write(header);
        // Closing the deflater finishes an empty deflate stream, so the literal section is well
        // formed and only the size mismatch remains.
        try (java.util.zip.DeflaterOutputStream literal = new java.util.zip.DeflaterOutputStream(bytes)) { literal.write(new byte[0]); }
        Files.write(patch.toPath(), bytes.toByteArray());
        try {
            ApkPatch.apply(base, patch, out);
            throw new AssertionError("applied");
        } catch (java.io.IOException refused) {
            assertEquals("patch size", refused.getMessage());
        }
    }
}
