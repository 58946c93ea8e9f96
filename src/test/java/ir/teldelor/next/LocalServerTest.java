/*
 * Drives LocalServer over real sockets, with Host.fresh() giving each test a new app. The tests
 * launch MainActivity and read the address the renderer was told to load, then fetch the page and
 * the bridge bundle. They also call the bridge, session, event and API listeners with and without
 * the secret and the page's Origin. Host.signIn() supplies a real token where the backend must
 * answer, and status codes show what each listener refuses.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, and the page bridge on LocalServer's real sockets. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private LocalServer server;

    @Before public void start() throws Exception {
        // Must run before LocalServer.get, so the server is built for this test's application
        // instead of being left in the reset static field.
        Host.fresh();
        server = LocalServer.get(Host.app());
    }

    @Test public void firstStartLoadsPersianPageThenPlainOneAndServesIndexWithBundle() throws Exception {
        ActivityController<MainActivity> first = Host.launch();
        // The first launch loads the page with lang=fa. After that activity is finished and
        // destroyed, a second launch loads the plain root.
        assertEquals("load " + server.page("/?lang=fa"), Host.loaded());
        first.get().finish();
        first.pause().stop().destroy();
        Host.launch();
        assertEquals("load " + server.page("/"), Host.loaded());

        Host.Response index = Host.http("GET", server.base() + "/", null);
        assertEquals(200, index.status);
        // The index comes back with the bundle script placed first in head, and the bundle begins
        // by setting window.__FK_BRIDGE to the bridge listener's base.
        assertTrue(index.body.contains("<head><script src=\"/__platform/bundle.js\"></script>"));
        Host.Response bundle = Host.http("GET", server.base() + "/__platform/bundle.js", null);
        assertTrue(bundle.body.startsWith("window.__FK_BRIDGE=\"" + server.bridgeBase() + "\""));
        assertTrue(bundle.body.contains("__teldelorHost") && bundle.body.contains("__teldelorCaptureState"));
    }

    @Test public void bridgeAnswersOnlyWithTheSecret() throws Exception {
        // Without X-FK, or with a wrong k, the answer is 403. With the secret and the page's
        // Origin the store write gives 204, and reading it back on the page listener returns the
        // Persian text intact through UTF-8 both ways.
        assertEquals(403, Host.http("POST", server.base() + "/__native/msg?ch=host", "{}").status);
        assertEquals(403, Host.http("GET", server.base() + "/__native/store?k=wrong", null).status);
        assertEquals(204, Host.http("POST", server.bridgeBase() + "/__native/store", "{\"k\":\"draft\",\"v\":\"سلام\"}",
                "X-FK", server.secret(), "Origin", server.base()).status);
        assertEquals("سلام", Host.http("GET", server.base() + "/__native/store?k=" + server.secret(), null).json().getString("draft"));
    }

    @Test public void sessionGivesTokenAndOwnerAndSetsTheCookie() throws Exception {
        String token = Host.signIn();
        Host.Response session = Host.http("GET", server.base() + "/__native/session", null, "X-FK", server.secret());
        assertEquals(token, session.json().getString("token"));
        assertEquals("account-1", session.json().getString("owner"));
        // The cookie carries the same token as teldelor_session.
        assertTrue(session.header("Set-Cookie").startsWith("teldelor_session=" + token + ";"));
        assertEquals("the bridge listener does not give the session", 404,
                Host.http("GET", server.bridgeBase() + "/__native/session", null, "X-FK", server.secret()).status);
    }

    @Test public void hostReadyPushesTheRouteToTheConnectedEventReader() throws Exception {
        Host.launch();
        HttpURLConnection events = (HttpURLConnection) new URL(server.bridgeBase() + "/__native/events?k=" + server.secret()).openConnection();
        events.setRequestProperty("Origin", server.base());
        // Reading a header opens the event request; an Access-Control-Allow-Origin equal to the
        // page's base shows the Origin was accepted.
        assertEquals(server.base(), events.getHeaderField("Access-Control-Allow-Origin"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
        AtomicReference<String> pushed = new AtomicReference<>();
        // Keeps only the first data line, since one pushed call is expected.
        Thread listen = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null;)
                    if (line.startsWith("data: ")) { pushed.set(line.substring(6)); return; }
            } catch (Exception ignored) {}
        });
        listen.start();
        // Waits for the server to count the reader as connected before posting ready, so the route
        // push has a reader.
        Host.until(server::connected);
        Host.http("POST", server.bridgeBase() + "/__native/msg?ch=host", "{\"type\":\"ready\"}", "X-FK", server.secret(), "Origin", server.base());
        Host.until(() -> pushed.get() != null);
        org.json.JSONObject call = new org.json.JSONObject(pushed.get());
        assertEquals("__teldelorHost.route", call.getString("call"));
        // With a plain launch intent, the route pushed after ready names the inbox tab.
        assertEquals("inbox", call.getJSONObject("arg").getString("tab"));
        events.disconnect();
    }

    @Test public void listenersAnswerOnlyThePagesOriginAndTheRestIsProxied() throws Exception {
        String token = Host.signIn();
        // Another Origin is refused on both the bridge and API listeners, even with the secret or
        // a valid token.
        assertEquals(403, Host.http("POST", server.bridgeBase() + "/__native/store", "{}",
                "X-FK", server.secret(), "Origin", "https://elsewhere.example").status);
        assertEquals(403, Host.http("GET", server.apiBase() + "/api/auth/me", null,
                "Authorization", "Bearer " + token, "Origin", "https://elsewhere.example").status);
        // The API listener refuses non-API paths, even from the page's Origin.
        assertEquals(403, Host.http("GET", server.apiBase() + "/index.html", null, "Origin", server.base()).status);
        Host.Response api = Host.http("GET", server.apiBase() + "/api/auth/me", null,
                "Authorization", "Bearer " + token, "Origin", server.base());
        assertEquals("account-1", api.json().getString("id"));
        assertEquals(server.base(), api.header("Access-Control-Allow-Origin"));
        // On the page listener, /api paths go to the backend, so the same token gives account-1
        // and no token gives the backend's 401.
        Host.Response proxied = Host.http("GET", server.base() + "/api/auth/me", null, "Authorization", "Bearer " + token);
        assertEquals("account-1", proxied.json().getString("id"));
        assertEquals(401, Host.http("GET", server.base() + "/api/auth/me", null).status);
    }
}
