/*
 * Robolectric tests of MainActivity, the shell that hosts a GeckoView page served by LocalServer.
 * Host.Page stands in for the page: post sends a message on the "host" or "native" channel, next
 * returns the payload of the next call the shell makes into a named page hook, and none reports
 * that no such call comes. The tests also take the GeckoSession's prompt and permission delegates
 * directly, then answer the dialogs, permission requests and activity results those raise. start
 * gives each test a fresh activity with its page, and stop closes that page.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Routes into the page, host messages, dialogs and permissions, sign-in, native messages. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Controller for the launched activity, used to send new intents and focus changes.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Host.Page page;

    @Before public void start() throws Exception {
        Host.fresh();
        controller = Host.launch();
        activity = controller.get();
        // The page is tied to the LocalServer of this activity, so messages reach this activity's
        // shell.
        page = new Host.Page(LocalServer.get(activity));
    }

    /**
     * The page is closed after each test so the next test's page starts clean.
     */
    @After public void stop() throws Exception { page.close(); }

    private GeckoSession session() {
        // The GeckoView is the first child of the first child of the content view; the session is
        // taken from there, so a layout change breaks this lookup.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((org.mozilla.geckoview.GeckoView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0)).getSession();
    }

    /**
     * Runs queued main-thread work, such as a dialog's answer, before checking results.
     */
    private static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /**
     * Collects the result into a holder; it stays null unless the result is completed by the time
     * accept returns, so tests answer and idle first.
     */
    private static <T> T value(GeckoResult<T> result) {
        AtomicReference<T> value = new AtomicReference<>();
        result.accept(value::set);
        return value.get();
    }

    // ---- routes ----

    @Test public void deepLinkIsRoutedAndRetriedUntilAccepted() throws Exception {
        // Ready sends the launch route; its nonce is then acknowledged so it stops being resent.
        page.post("host", new JSONObject().put("type", "ready"));
        JSONObject launch = page.next("__teldelorHost.route");
        page.post("host", new JSONObject().put("type", "route-accepted").put("nonce", launch.getString("nonce")));
        // A link on the app's own origin with task=42 becomes a route to the timeline tab with
        // entity 42.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(NativeApi.ORIGIN + "/?task=42")));
        JSONObject route = page.next("__teldelorHost.route");
        assertEquals("timeline", route.getString("tab"));
        assertEquals("42", route.getString("entity"));
        // Until route-accepted names its nonce, the same route is sent again.
        assertEquals("not accepted yet: sent again", route.getString("nonce"), page.next("__teldelorHost.route").getString("nonce"));
        page.post("host", new JSONObject().put("type", "route-accepted").put("nonce", route.getString("nonce")));
        assertTrue(page.none("__teldelorHost.route", 2));

        // The system back press is forwarded to the page's back hook.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(page.next("__teldelorHost.back"));
    }

    @Test public void linksOfOtherOriginsAndStaleNoncesChangeNothing() throws Exception {
        page.post("host", new JSONObject().put("type", "ready"));
        JSONObject launch = page.next("__teldelorHost.route");
        // A nonce that matches no pending route leaves the launch route pending, so it comes again
        // with its own nonce.
        page.post("host", new JSONObject().put("type", "route-accepted").put("nonce", "someone-else"));
        assertEquals("a foreign nonce leaves the route pending", launch.getString("nonce"),
                page.next("__teldelorHost.route").getString("nonce"));
        page.post("host", new JSONObject().put("type", "route-accepted").put("nonce", launch.getString("nonce")));
        // A link on another origin must produce no route.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/?note=7")));
        assertTrue(page.none("__teldelorHost.route", 2));
    }

    @Test public void widgetChatOpenRoutesToTheWidgetConversation() throws Exception {
        Host.signIn();
        // Stores a "hati" record for account-1 that names the conversation the widget route must
        // open.
        WidgetState.patch(activity, "account-1", "hati", new JSONObject().put("id", "turn-1").put("owner", "account-1")
                .put("conversation_id", "conversation-9").put("status", "done"));
        page.post("host", new JSONObject().put("type", "ready"));
        page.next("__teldelorHost.route");
        // A widget chat intent with focus routes to that conversation, flags widget and focus, and
        // carries the stored record.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("tab", "chat").putExtra("widget_chat", true)
                .putExtra("widget_focus", true).putExtra("widget_owner", "account-1"));
        JSONObject route = page.next("__teldelorHost.route");
        assertEquals("conversation-9", route.getString("entity"));
        assertTrue(route.getBoolean("widget") && route.getBoolean("focus"));
        assertEquals("turn-1", route.getJSONObject("hati").getString("id"));
        // Once the page reports the composer focused for that route's nonce and the window gains
        // focus, the soft keyboard is shown.
        page.post("host", new JSONObject().put("type", "composer-focused").put("nonce", route.getString("nonce")));
        controller.windowFocusChanged(true);
        assertTrue("the keyboard opens for the focus route", shadowOf(activity.getSystemService(
                android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
    }

    // ---- host messages ----

    @Test public void hostMessagesReachTheShell() throws Exception {
        // A red of 300 is clamped to 255 and the alpha is not kept, so the status bar becomes
        // rgb(255, 20, 20).
        page.post("host", new JSONObject().put("type", "theme").put("color", "rgba(300, 20, 20, 0.5)").put("dark", false));
        assertEquals(Color.rgb(255, 20, 20), activity.getWindow().getStatusBarColor());
        page.post("host", new JSONObject().put("type", "theme").put("color", "blue"));
        // The navigation bar still holding the first colour shows that the first message coloured
        // it too and "blue" changed neither.
        assertEquals("what is not rgb() leaves the colours", Color.rgb(255, 20, 20), activity.getWindow().getNavigationBarColor());
        // Messages that must be handled without finishing the activity; document-bound sends the
        // route again, which next consumes.
        page.post("host", new JSONObject().put("type", "haptic").put("kind", "confirm"));
        page.post("host", new JSONObject().put("type", "document-bound"));
        page.next("__teldelorHost.route");
        page.post("host", new JSONObject().put("type", "back-exit"));
        page.post("host", new JSONObject().put("type", "widget-chat-left"));
        // widget-chat-left removes the widget_chat extra from the activity's intent.
        assertFalse(activity.getIntent().hasExtra("widget_chat"));
        assertFalse(activity.isFinishing());
    }

    // ---- dialogs and permissions ----

    @Test public void pageDialogsAnswerThePage() throws Exception {
        PromptDelegate prompts = session().getPromptDelegate();
        // OK on an alert resolves the prompt with a null value.
        GeckoResult<PromptDelegate.PromptResponse> alert = prompts.onAlertPrompt(session(), new PromptDelegate.AlertPrompt("", "hello"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(value(alert).value);

        // Cancel on a confirm answers NEGATIVE.
        GeckoResult<PromptDelegate.PromptResponse> confirm = prompts.onButtonPrompt(session(), new PromptDelegate.ButtonPrompt("", "sure?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PromptDelegate.ButtonPrompt.Type.NEGATIVE, value(confirm).value);

        GeckoResult<PromptDelegate.PromptResponse> text = prompts.onTextPrompt(session(), new PromptDelegate.TextPrompt("", "name", "a"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Sara");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sara", value(text).value);

        // The fifth argument disables X; the group G holds A and X, and B stands alone.
        PromptDelegate.ChoicePrompt.Choice gone = new PromptDelegate.ChoicePrompt.Choice("x", "X", null, false, true, false);
        PromptDelegate.ChoicePrompt.Choice b = new PromptDelegate.ChoicePrompt.Choice("b", "B", null, false, false, false);
        PromptDelegate.ChoicePrompt.Choice group = new PromptDelegate.ChoicePrompt.Choice("g", "G", new PromptDelegate.ChoicePrompt.Choice[] {
                new PromptDelegate.ChoicePrompt.Choice("a", "A", null, false, false, true), gone }, false, false, false);
        GeckoResult<PromptDelegate.PromptResponse> choice = prompts.onChoicePrompt(session(), new PromptDelegate.ChoicePrompt("", "",
                PromptDelegate.ChoicePrompt.Type.SINGLE, new PromptDelegate.ChoicePrompt.Choice[] { group, b }));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // The prompt resolves with the chosen Choice's id, "b", not its label.
        assertEquals("disabled entries are dropped, so the second label is B", "b", value(choice).value);
    }

    @Test public void filesAndPhotosArePickedThroughActivityResults() throws Exception {
        PromptDelegate prompts = session().getPromptDelegate();
        ShadowActivity shadow = shadowOf(activity);
        // Several types with no capture opens the document picker with multiple selection allowed.
        GeckoResult<PromptDelegate.PromptResponse> files = prompts.onFilePrompt(session(), new PromptDelegate.FilePrompt("",
                PromptDelegate.FilePrompt.Type.MULTIPLE, new String[] { "image/*", "application/pdf" }, PromptDelegate.FilePrompt.Capture.NONE));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://docs/1");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI from the result data is what the prompt resolves with.
        assertEquals(picked, ((Uri[]) value(files).value)[0]);

        // Capture ENVIRONMENT opens the camera with an output URI instead of the picker.
        GeckoResult<PromptDelegate.PromptResponse> photo = prompts.onFilePrompt(session(), new PromptDelegate.FilePrompt("",
                PromptDelegate.FilePrompt.Type.SINGLE, new String[] { "image/jpeg" }, PromptDelegate.FilePrompt.Capture.ENVIRONMENT));
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes bytes where the output URI points, the camera directory under the cache, as the
        // camera app would.
        Files.write(new File(new File(activity.getCacheDir(), "camera"), output.getLastPathSegment()).toPath(), new byte[] { 1, 2, 3 });
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // The answer is a URI under the package's ".camera" authority, not the picker's.
        Uri captured = ((Uri[]) value(photo).value)[0];
        assertEquals(activity.getPackageName() + ".camera", captured.getAuthority());
    }

    @Test public void permissionAsksGoThroughAndroid() throws Exception {
        PermissionDelegate permissions = session().getPermissionDelegate();
        AtomicReference<String> answer = new AtomicReference<>();
        permissions.onAndroidPermissionsRequest(session(), new String[] { Manifest.permission.RECORD_AUDIO }, new PermissionDelegate.Callback() {
            public void grant() { answer.set("grant"); }
            public void reject() { answer.set("reject"); }
        });
        // Android permissions are asked with request code 43, and the denial is reported back to
        // the page as reject.
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(43, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("reject", answer.get());

        // Persistent storage is allowed and geolocation denied.
        assertEquals(Integer.valueOf(PermissionDelegate.ContentPermission.VALUE_ALLOW), value(permissions.onContentPermissionRequest(session(),
                new PermissionDelegate.ContentPermission("", PermissionDelegate.PERMISSION_PERSISTENT_STORAGE))));
        assertEquals(Integer.valueOf(PermissionDelegate.ContentPermission.VALUE_DENY), value(permissions.onContentPermissionRequest(session(),
                new PermissionDelegate.ContentPermission("", PermissionDelegate.PERMISSION_GEOLOCATION))));

        // Microphone permission is granted first, so an audio-only request from the local page is
        // granted with that mic source.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionDelegate.MediaSource mic = new PermissionDelegate.MediaSource("mic");
        AtomicReference<Object> media = new AtomicReference<>();
        PermissionDelegate.MediaCallback callback = new PermissionDelegate.MediaCallback() {
            public void grant(PermissionDelegate.MediaSource video, PermissionDelegate.MediaSource audio) { media.set(audio); }
            public void reject() { media.set("reject"); }
        };
        String base = LocalServer.get(activity).base();
        permissions.onMediaPermissionRequest(session(), base + "/", null, new PermissionDelegate.MediaSource[] { mic }, callback);
        assertEquals(mic, media.get());
        // Asking for video as well is rejected, and so is any origin other than the local server.
        permissions.onMediaPermissionRequest(session(), base + "/", new PermissionDelegate.MediaSource[] { mic },
                new PermissionDelegate.MediaSource[] { mic }, callback);
        assertEquals("video is refused", "reject", media.get());
        permissions.onMediaPermissionRequest(session(), "https://elsewhere.example/", null, new PermissionDelegate.MediaSource[] { mic }, callback);
        assertEquals("reject", media.get());
    }

    // ---- native messages ----

    @Test public void nativeMessagesDoTheirWork() throws Exception {
        // Signs in for a token, clears the stored session, and restores it through the page's
        // session message.
        String token = Host.signIn();
        SessionStore.clear(activity);
        page.post("native", new JSONObject().put("type", "session").put("token", token));
        Host.until(() -> SessionStore.id(activity).equals("account-1"));

        // The native theme message sets the language, the widget surface colour and whether
        // reminder notices are allowed.
        page.post("native", new JSONObject().put("type", "theme").put("language", "en").put("surface", "#102030").put("notifications", false));
        assertTrue(L.en());
        assertEquals(Color.parseColor("#102030"), new WidgetTheme(activity).surface);
        assertFalse(PhoneReminders.allowed(activity));

        // Asking for reminder capabilities requests permissions with ReminderPermissions.REQUEST.
        page.post("native", new JSONObject().put("type", "reminder-capabilities"));
        assertEquals(ReminderPermissions.REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notification permission granted, a test notification is posted.
        page.post("native", new JSONObject().put("type", "test-notification"));
        assertEquals("Teldelor test notification", shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.title"));

        // Alarm settings answer the page through __teldelorUpdateAlarmSettings; another owner's
        // request gets the result "session".
        page.post("native", new JSONObject().put("type", "alarm-settings").put("owner", "account-1")
                .put("action", "set-enabled").put("value", true));
        JSONObject settings = page.next("__teldelorUpdateAlarmSettings");
        assertTrue(settings.getBoolean("enabled"));
        page.post("native", new JSONObject().put("type", "alarm-settings").put("owner", "someone-else").put("action", "state"));
        assertEquals("session", page.next("__teldelorUpdateAlarmSettings").getString("result"));

        // While notices are off the test alarm is refused with "reminder-notifications"; once they
        // are on it is scheduled with the phone-alarm-test action.
        page.post("native", new JSONObject().put("type", "alarm-settings").put("owner", "account-1").put("action", "test"));
        assertEquals("reminder notices turned off", "reminder-notifications", page.next("__teldelorUpdateAlarmSettings").getString("result"));
        page.post("native", new JSONObject().put("type", "theme").put("language", "en").put("notifications", true));
        page.post("native", new JSONObject().put("type", "alarm-settings").put("owner", "account-1").put("action", "test"));
        assertEquals("scheduled", page.next("__teldelorUpdateAlarmSettings").getString("result"));
        assertEquals("phone-alarm-test", shadowOf(shadowOf(activity.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getAction());
        // A refresh enqueues the unique work "phone-sync-account-1"; tick is only sent to show it
        // is handled without error.
        page.post("native", new JSONObject().put("type", "phone-refresh"));
        assertFalse(androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork("phone-sync-account-1").get().isEmpty());
        page.post("native", new JSONObject().put("type", "tick"));
    }
}
