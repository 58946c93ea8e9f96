package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: sign-in through AppAuth against the backend, the session from the web cookie, logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;
    private Host.Page page;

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

    /** The page asks for google-login; the browser's part is played against the backend. */
    private Intent authorize() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        page.post("native", new JSONObject().put("type", "google-login"));
        Host.until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(NativeSignIn.REQUEST, started.requestCode);
        Intent browser = started.intent.getParcelableExtra("authIntent");
        Host.Response answer = Host.http("GET", browser.getData().toString(), null);
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        Intent result = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(answer.header("Location"))).build().toIntent();
        return result;
    }

    @Test public void googleLoginSignsInThroughTheTokenAndMe() throws Exception {
        Intent result = authorize();
        activity.onActivityResult(NativeSignIn.REQUEST, Activity.RESULT_OK, result);
        Host.until(() -> Host.loaded().contains("google_auth="));
        assertTrue(Host.loaded(), Host.loaded().contains("/?google_auth=success#fk="));
        assertEquals("account-1", SessionStore.id(activity));
        assertEquals("Sara", SessionStore.read(activity).getString("name"));
        assertEquals("{}", SecurePayload.read(activity).toString());
    }

    @Test public void aWebSessionThatChangedMeanwhileCancelsAndAnExpiredRequestExpires() throws Exception {
        Intent result = authorize();
        WebCookies.set(activity, "another-web-session-token-of-thirty-chars");
        activity.onActivityResult(NativeSignIn.REQUEST, Activity.RESULT_OK, result);
        Host.until(() -> Host.loaded().contains("google_auth="));
        assertTrue(Host.loaded().contains("google_auth=cancelled"));
        assertEquals("", SessionStore.id(activity));

        result = authorize();
        SecurePayload.save(activity, SecurePayload.read(activity).put("deadline", System.currentTimeMillis() - 1));
        activity.onActivityResult(NativeSignIn.REQUEST, Activity.RESULT_OK, result);
        assertTrue(Host.loaded().contains("google_auth=expired"));
    }

    @Test public void sessionComesFromTheWebCookieAndLogoutEndsIt() throws Exception {
        String token = Host.signIn();
        SessionStore.clear(activity);
        WebCookies.set(activity, token);
        page.post("native", new JSONObject().put("type", "session-refresh"));
        Host.until(() -> SessionStore.id(activity).equals("account-1"));
        page.post("native", new JSONObject().put("type", "logout"));
        assertEquals("", SessionStore.id(activity));
        assertEquals("", WebCookies.token(activity));
    }
}
