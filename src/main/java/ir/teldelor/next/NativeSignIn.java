/*
 * Runs a native OAuth authorization-code sign-in through AppAuth and reports the outcome to the
 * web page. start() fetches the server config on a single background thread. Back on the UI thread
 * it builds a request, stores it with a ten-minute deadline and a cookie digest through
 * SecurePayload, and launches the browser intent under REQUEST. result() checks the returned code
 * against that stored request, exchanges it for a token, fetches the profile, saves the session
 * and loads a google_auth query on the page. The flags preparing, exchanging and closed keep runs
 * from overlapping and stop work after close().
 */
package ir.teldelor.next;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;

import org.json.JSONObject;

final class NativeSignIn {
    static final int REQUEST = 77;
    private final MainActivity activity;
    private final MainActivity.Page web;
    /**
     * There is a single worker thread, so network calls and session writes here run one at a time
     * in submission order; close() shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private AuthorizationService service;
    /**
     * preparing blocks a second start() while the config is fetched, and exchanging blocks a
     * second result() during the token exchange. closed is set only by close() and is never
     * cleared, and it silences every later callback.
     */
    private boolean preparing, exchanging, closed;

    NativeSignIn(MainActivity activity, MainActivity.Page web) { this.activity = activity; this.web = web; }
    /**
     * While client() returns the literal compared here, as it does now, the redirect uses the
     * preview callback path; any other id uses /auth/android/callback. pending() compares stored
     * requests against this value, so changing it makes already-stored requests unusable.
     */
    String redirect() { return "https://app.notes.example" + (client().equals("YOUR_CLIENT_ID") ? "/auth/android/preview/callback" : "/auth/android/callback"); }
    String client() { return "YOUR_CLIENT_ID"; }

    AuthorizationRequest request() {
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://app.notes.example/api/auth/native/authorize"),
                Uri.parse("https://app.notes.example/api/auth/native/token"));
        // AppAuth's builder adds a random state and a PKCE code verifier and challenge. result()
        // later reads them back from the stored copy, not from this object.
        return new AuthorizationRequest.Builder(config, client(), "code", Uri.parse(redirect()))
                .setScope("teldelor").build();
    }

    /**
     * This digest is stored with the request and compared again after the redirect and on each
     * later UI hop, so a sign-in started under one web session is dropped if the web cookie
     * changes.
     */
    private String cookieFingerprint() { return WidgetRenderPolicy.digest(WebCookies.token(activity)); }

    /**
     * Overwrites any earlier pending request. The deadline is now plus 600000 ms; for example, a
     * request stored at t=1000 ms stays usable while the clock reads below 601000 ms.
     */
    void remember(AuthorizationRequest request) throws Exception {
        SecurePayload.save(activity, new JSONObject()
                .put("request", request.jsonSerializeString())
                .put("deadline", System.currentTimeMillis() + 10 * 60_000L)
                .put("cookie", cookieFingerprint()));
    }

    /**
     * Returns null once the deadline has passed, including when it is absent, because optLong then
     * gives 0. It also returns null when the stored client, redirect or endpoints differ from the
     * current ones; getString throws if no request field is stored.
     */
    private AuthorizationRequest pending() throws Exception {
        JSONObject stored = SecurePayload.read(activity);
        if (stored.optLong("deadline") <= System.currentTimeMillis()) return null;
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(stored.getString("request"));
        if (!request.clientId.equals(client())
                || !request.redirectUri.toString().equals(redirect())
                || !request.configuration.authorizationEndpoint.toString().equals("https://app.notes.example/api/auth/native/authorize")
                || !request.configuration.tokenEndpoint.toString().equals("https://app.notes.example/api/auth/native/token")) return null;
        return request;
    }

    void start() {
        if (preparing) return;
        // A live, matching stored request means an earlier sign-in is still pending, so a short
        // toast is shown and no second request starts. Errors reading the store are ignored and
        // sign-in proceeds.
        try { if (pending() != null) { Toast.makeText(activity, L.t("\u0648\u0631\u0648\u062f \u06af\u0648\u06af\u0644 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0627\u0633\u062a\u061b \u0647\u0645\u0627\u0646 \u067e\u0646\u062c\u0631\u0647 \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646."), Toast.LENGTH_SHORT).show(); return; } }
        catch (Exception ignored) {}
        preparing = true;
        io.execute(() -> {
            try {
                JSONObject config = NativeApi.json("/api/auth/native/config?client_id=" + Uri.encode(client()), "", "GET", null);
                // The server must report enabled for this client; otherwise the IOException is
                // turned into fail("error").
                if (!config.optBoolean("enabled")) throw new IOException();
                // Building the request and calling startActivityForResult happen on the UI thread.
                // preparing is reset in finally on both success and failure.
                activity.runOnUiThread(() -> {
                    try {
                        AuthorizationRequest request = request();
                        remember(request);
                        activity.startActivityForResult(service().getAuthorizationRequestIntent(request), REQUEST);
                    } catch (Exception ignored) { fail("error"); }
                    finally { preparing = false; }
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> { preparing = false; fail("error"); }); }
        });
    }

    /**
     * Builds one AuthorizationService lazily. Its connection builder refuses any URI outside the
     * app origin and turns off redirect following, so a 3xx cannot move a token call elsewhere;
     * connect and read time out after 15 s each.
     */
    private AuthorizationService service() {
        if (service == null) {
            OriginPolicy policy = new OriginPolicy("https://app.notes.example");
            AppAuthConfiguration config = new AppAuthConfiguration.Builder().setConnectionBuilder(uri -> {
                if (!policy.sameOrigin(uri.toString())) throw new IOException("Untrusted token origin");
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                return connection;
            }).build();
            service = new AuthorizationService(activity, config);
        }
        return service;
    }

    void result(int code, Intent data) {
        // Duplicate results during an exchange, and anything after close(), are ignored.
        if (exchanging || closed) return;
        if (code != Activity.RESULT_OK || data == null) { fail("cancelled"); return; }
        try {
            AuthorizationRequest original = pending();
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            // The state must match the stored request, and the code must be exactly 43 characters
            // of letters, digits, hyphen or underscore. Any mismatch reports expired, and so does
            // a missing or outdated stored request.
            if (response == null || original == null
                    || !Objects.equals(original.state, response.state)
                    || response.authorizationCode == null || !response.authorizationCode.matches("[-A-Za-z0-9_]{43}")) {
                fail("expired");
                return;
            }
            // This is set before the cookie check; on that path fail() clears it again.
            exchanging = true;
            // stored is read once here and reused by every later hop, so each hop compares against
            // the cookie digest taken at start().
            JSONObject stored = SecurePayload.read(activity);
            if (!stored.optString("cookie").equals(cookieFingerprint())) { fail("cancelled"); return; }
            TokenRequest request = new TokenRequest.Builder(original.configuration, original.clientId)
                    .setGrantType("authorization_code").setAuthorizationCode(response.authorizationCode)
                    .setCodeVerifier(original.codeVerifier).setRedirectUri(original.redirectUri).build();
            service().performTokenRequest(request, (tokenResponse, error) -> {
                if (closed) return;
                // The access token must be 30 to 4096 characters of letters, digits, underscore,
                // dot or hyphen before anything is persisted.
                if (error != null || tokenResponse == null || tokenResponse.accessToken == null
                        || !tokenResponse.accessToken.matches("[A-Za-z0-9_.-]{30,4096}")) { fail("error"); return; }
                // A newer sign-in or sign-out bumps the generation. Each later hop compares
                // against it, so a superseded exchange stops silently, letting go of its flag and
                // stored request. The cookie is rechecked on each UI hop.
                int generation = SessionStore.generation.incrementAndGet();
                String access = tokenResponse.accessToken;
                io.execute(() -> {
                    try {
                        // The profile is fetched with the new token off the UI thread, and the
                        // generation is compared only after the network call returns.
                        JSONObject me = NativeApi.json("/api/auth/me", access, "GET", null);
                        if (generation != SessionStore.generation.get() || closed) { activity.runOnUiThread(this::superseded); return; }
                        activity.runOnUiThread(() -> {
                            if (closed || generation != SessionStore.generation.get()) { superseded(); return; }
                            if (!stored.optString("cookie").equals(cookieFingerprint())) { fail("cancelled"); return; }
                            io.execute(() -> {
                                try {
                                    // Persisting runs back on the io thread, only after the
                                    // UI-side generation and cookie checks pass. The profile is
                                    // cached under its own id.
                                    SessionStore.saveCurrent(activity, access, me, generation);
                                    PhoneCache.get(activity).put(me.getString("id"), "/api/auth/me", me);
                                    activity.runOnUiThread(() -> {
                                        if (closed || generation != SessionStore.generation.get()) { superseded(); return; }
                                        if (!stored.optString("cookie").equals(cookieFingerprint())) { fail("cancelled"); return; }
                                        // Only this last hop, with every check passed, clears the
                                        // flag and the stored request, schedules offline sync and
                                        // tells the page the sign-in succeeded.
                                        exchanging = false;
                                        SecurePayload.clear(activity);
                                        OfflineSync.schedule(activity);
                                        web.load("/?google_auth=success");
                                    });
                                } catch (Exception ignored) { activity.runOnUiThread(() -> fail("error")); }
                            });
                        });
                    } catch (Exception ignored) { activity.runOnUiThread(() -> fail("error")); }
                });
            });
        } catch (Exception ignored) { fail("error"); }
    }

    /**
     * Every failure path ends here and releases the flag and the stored request. Unknown codes map
     * to error; for example, fail("denied") would load /?google_auth=error. No page load happens
     * after close().
     */
    private void fail(String code) {
        exchanging = false;
        SecurePayload.clear(activity);
        if (!closed) web.load("/?google_auth=" + (code.equals("cancelled") ? "cancelled" : code.equals("expired") ? "expired" : "error"));
    }

    /** A superseded exchange ends with no page load; a new sign-in can then start. After close()
        nothing changes, as before. */
    private void superseded() {
        if (closed) return;
        exchanging = false;
        SecurePayload.clear(activity);
    }

    void close() {
        // Queued io tasks are dropped and a running one is interrupted; the service, if it was
        // ever built, is disposed.
        closed = true;
        io.shutdownNow();
        if (service != null) service.dispose();
    }
}
