/*
 * Plays the browser and Android around AppAuth in Robolectric so that a page's google-login
 * request runs through the backend's authorize and callback addresses and its result returns to
 * MainActivity. The tests then check what the sign-in leaves behind: the session, the secure
 * payload and the page's result address. They also cover a web cookie that changed meanwhile, an
 * expired deadline, a sign-out during the exchange, and a session rebuilt from the web cookie that
 * logout ends. authorize stores the intent that asked for the result, so deliver must follow an
 * authorize call.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in through AppAuth against the backend, the session from the web cookie, logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;
    private Host.Page page;
    /** The intent MainActivity started for the sign-in's result. */
    private Intent asked;

    /**
     * A fake browser package with a VIEW filter for http and https is installed first, so AppAuth
     * has a browsable activity to send the authorization to; the activity is launched only after
     * that.
     */
    @Before public void start() throws Exception {
        Host.fresh();
        // A browser, which AppAuth hands the authorization to.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] { new Signature("0102") };
        shadowOf(Host.app().getPackageManager()).installPackage(browser);
        ComponentName view = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(view);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(view, filter);
        activity = Host.launch().get();
        page = new Host.Page(LocalServer.get(activity));
    }

    @After public void stop() throws Exception { page.close(); }

    /**
     * The page asks for google-login and AppAuth's screens run; the test plays the browser (the
     * authorize address at the backend, then the callback it answers with, opened as a VIEW intent
     * resolved through the manifest) and Android, which starts what each intent names. Returns the
     * finished screen's result, handed back to MainActivity by {@link #deliver}.
     */
    private ShadowActivity authorize() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        page.post("native", new JSONObject().put("type", "google-login"));
        Host.until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(NativeSignIn.REQUEST, started.requestCode);
        asked = started.intent;
        // The intent names AppAuth's own screen, which setup runs until it starts the browser
        // intent recorded below.
        ActivityController<? extends Activity> manager = start(asked).setup();
        Intent browser = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping matches what happens when the browser covers AppAuth's screen.
        manager.pause().stop();
        // The backend answers the authorize address with a redirect whose Location is the app's
        // callback.
        Host.Response answer = Host.http("GET", browser.getData().toString(), null);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(answer.header("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(activity.getPackageName());
        // Resolving through the package manager checks that the manifest routes the callback to
        // exactly one screen; the class name is then set because start needs an explicit
        // component.
        List<ResolveInfo> screens = activity.getPackageManager().queryIntentActivities(callback, 0);
        assertEquals(1, screens.size());
        callback.setClassName(activity, screens.get(0).activityInfo.name);
        // The callback screen only forwards to AppAuth's screen, which the assertion checks before
        // that screen is brought back.
        Intent handling = shadowOf(start(callback).create().get()).getNextStartedActivityForResult().intent;
        assertEquals(manager.get().getComponentName(), handling.getComponent());
        // newIntent, restart and resume repeat how Android returns the stopped screen with the
        // forwarded intent; after that it must be finishing with its result set.
        manager.newIntent(handling).restart().resume();
        assertTrue(manager.get().isFinishing());
        return shadowOf(manager.get());
    }

    /**
     * The intent must name a component, whose class is loaded by name; the controller it returns
     * has not run any lifecycle step yet.
     */
    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private void deliver(ShadowActivity finished) {
        // The result is handed back under the intent MainActivity started, so it matches that
        // request's code.
        shadowOf(activity).receiveResult(asked, finished.getResultCode(), finished.getResultIntent());
    }

    @Test public void googleLoginSignsInThroughTheTokenAndMe() throws Exception {
        deliver(authorize());
        // Success is read from the page address that MainActivity loads after the exchange, the
        // account from SessionStore, and an empty secure payload shows the pending sign-in data
        // was cleared.
        Host.until(() -> Host.loaded().contains("google_auth="));
        assertTrue(Host.loaded(), Host.loaded().contains("/?google_auth=success#fk="));
        assertEquals("account-1", SessionStore.id(activity));
        assertEquals("Sara", SessionStore.read(activity).getString("name"));
        assertEquals("{}", SecurePayload.read(activity).toString());
    }

    @Test public void aWebSessionThatChangedMeanwhileCancelsAndAnExpiredRequestExpires() throws Exception {
        ShadowActivity finished = authorize();
        // The web cookie is replaced after authorization but before the result arrives, so the
        // session the sign-in began from no longer matches and the result is cancelled without
        // saving an account.
        WebCookies.set(activity, "another-web-session-token-of-thirty-chars");
        deliver(finished);
        Host.until(() -> Host.loaded().contains("google_auth="));
        assertTrue(Host.loaded().contains("google_auth=cancelled"));
        assertEquals("", SessionStore.id(activity));

        finished = authorize();
        // Moving the saved deadline to one millisecond in the past makes the next result arrive
        // expired.
        SecurePayload.save(activity, SecurePayload.read(activity).put("deadline", System.currentTimeMillis() - 1));
        deliver(finished);
        assertTrue(Host.loaded().contains("google_auth=expired"));
    }

    @Test public void aSignOutDuringTheExchangeEndsItAndTheNextSignInWorks() throws Exception {
        // The generation counter is read before the sign-in so the wait below ends as soon as the
        // session is first saved.
        int before = SessionStore.generation.get();
        deliver(authorize());
        Host.until(() -> SessionStore.generation.get() > before);
        // The token is in; the sign-out comes while the profile is fetched and the session saved.
        SessionStore.clear(activity);
        // The sign-out must also empty the secure payload, and the sign-in that follows must still
        // succeed.
        Host.until(() -> SecurePayload.read(activity).length() == 0);
        assertEquals("", SessionStore.id(activity));
        deliver(authorize());
        Host.until(() -> Host.loaded().contains("google_auth="));
        assertTrue(Host.loaded(), Host.loaded().contains("google_auth=success"));
    }

    @Test public void sessionComesFromTheWebCookieAndLogoutEndsIt() throws Exception {
        String token = Host.signIn();
        // Clearing the native session first means only the cookie can give session-refresh the
        // account back; logout must then clear both.
        SessionStore.clear(activity);
        WebCookies.set(activity, token);
        page.post("native", new JSONObject().put("type", "session-refresh"));
        Host.until(() -> SessionStore.id(activity).equals("account-1"));
        page.post("native", new JSONObject().put("type", "logout"));
        assertEquals("", SessionStore.id(activity));
        assertEquals("", WebCookies.token(activity));
    }
}
