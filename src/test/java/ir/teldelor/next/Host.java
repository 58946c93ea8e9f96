/*
 * Gives this package's Robolectric tests one toolkit for driving the app. fresh() clears the app's
 * static singletons and binds new ones to the current test's application, so it must come first in
 * each test: the services map and those fields are static and would otherwise keep the last test's
 * objects. launch() and services() start the activity and run queued service starts. until(),
 * posted(), answered() and Page.next() turn the main looper while polling for a result. http()
 * talks to the servers over real sockets; Page uses it to post on the bridge while its own socket
 * reads the event stream, and signIn() uses it for the backend's code-and-verifier sign-in before
 * storing the session.
 */
package ir.teldelor.next;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests need of the host: a fresh app, its start, the network and the clock of its main thread. */
final class Host {
    /**
     * Read on every call rather than cached, since Robolectric gives each test its own application
     * object.
     */
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Each test gets a fresh application; the app's process-wide singletons go with the old one. */
    static void fresh() throws Exception {
        // Controllers are kept by service class name; clearing them keeps services() from sending
        // this test's start commands to instances built on the last test's application.
        services.clear();
        // Work the last test's app left queued goes with it.
        androidx.work.WorkManager last = androidx.work.impl.WorkManagerImpl.getInstance();
        // Null when neither WorkManager instance field is set, as in a run's first test, and then
        // nothing is cancelled.
        if (last != null) last.cancelAllWork();
        // Each pair names a class and a static field holding a process-wide instance. Setting it
        // to null makes the next get() build one for this test's app, and clearing
        // AppInitializer's and both WorkManager fields lets the startup provider below initialise
        // them again. A renamed field throws NoSuchFieldException and fails the setup.
        for (String[] field : new String[][] { { "ir.teldelor.next.LocalServer", "instance" }, { "ir.teldelor.next.OfflineStore", "instance" },
                { "ir.teldelor.next.PhoneCache", "instance" }, { "ir.teldelor.next.MainActivity", "session" },
                { "androidx.startup.AppInitializer", "sInstance" }, { "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance" },
                { "androidx.work.impl.WorkManagerImpl", "sDefaultInstance" } }) {
            Field value = Class.forName(field[0]).getDeclaredField(field[1]);
            // setAccessible lets set() write private fields; passing null as the target writes the
            // static field.
            value.setAccessible(true);
            value.set(null, null);
        }
        // An update sheet or postponement of the last test's app.
        for (String flag : new String[] { "busy", "laterThisOpening" }) {
            // These fields are primitive booleans, so they are set to false: setting null on them
            // would throw.
            Field value = AppUpdate.class.getDeclaredField(flag);
            value.setAccessible(true);
            value.set(null, false);
        }
        // Bound to this test's app at once, before a thread the last test left can take them.
        OfflineStore.get(app());
        PhoneCache.get(app());
        // Runs androidx.startup's InitializationProvider under the app's startup authority. With
        // AppInitializer's cached instance cleared, its initializers run again for the new app, as
        // at a process start.
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
    }

    /**
     * Builds MainActivity from an explicit MAIN/LAUNCHER intent; setup() drives it through create,
     * start, resume and a visible window, so a test sees the state right after a launcher start.
     */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app(), MainActivity.class.getName())).setup();
    }

    /**
     * One controller per service class, matching Android's one instance per running service.
     */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    /**
     * Never reset, not even by fresh(), so each startCommand in the run gets an id above every
     * earlier one.
     */
    private static int startId;

    /** Runs the services started since, as Android would: one instance a service, each start a command. */
    static void services() throws Exception {
        // Idling first runs main-thread work that may itself call startService, so those starts
        // are queued before the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop ends only once every
        // queued start, including starts made by the commands it runs, has been handled.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> running = services.get(name);
            // A new instance is created when the service has not run in this test or has called
            // stopSelf, as a device would after stopSelf; otherwise the running instance takes the
            // command.
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                services.put(name, running);
            }
            // Flags are 0 and the id is the next one. Idling after each command lets its posted
            // work, and any further startService calls, run before the next intent is read.
            running.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Turns the main looper until the condition holds, for at most ten seconds. */
    /** The device's part: a connected, validated network, for the work that waits for one. */
    static void online() {
        android.net.ConnectivityManager connectivity = app().getSystemService(android.net.ConnectivityManager.class);
        // Both the older NetworkInfo and the capabilities are set, so code reading either API sees
        // a connected Wi‑Fi network with internet that is validated.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whichever network getActiveNetwork() reports.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The first notice posted with this title, the main looper turning until there is one. */
    static android.app.Notification posted(String title) throws Exception {
        android.app.NotificationManager manager = app().getSystemService(android.app.NotificationManager.class);
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        android.app.Notification[] found = new android.app.Notification[1];
        until(() -> {
            for (android.app.Notification notice : shadowOf(manager).getAllNotifications())
                if (title.equals(notice.extras.getString(android.app.Notification.EXTRA_TITLE))) { found[0] = notice; return true; }
            return false;
        });
        return found[0];
    }

    /** The Hati turn is answered and nothing works on it any more. */
    static org.json.JSONObject answered() throws Exception {
        // All three must hold at once: the stored status is "done", HatiService's running flag is
        // false and HatiConversation's lock is free. This keeps the state read next from being
        // taken while either is still working on it.
        until(() -> "done".equals(HatiStore.get(app()).optString("status")) && !HatiService.running
                && !HatiConversation.lock.isLocked());
        return HatiStore.get(app());
    }

    /** The address the renderer stand-in last loaded. */
    static String loaded() {
        // Reads the lines Robolectric's ShadowLog keeps under the GeckoSession tag; the last is
        // the latest load, in the form "load <address>". An empty list throws
        // IndexOutOfBoundsException, so a launch must have logged one.
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> loads = org.robolectric.shadows.ShadowLog.getLogsForTag("GeckoSession");
        return loads.get(loads.size() - 1).msg;
    }

    /** Clicks the last button with this text. */
    static boolean clickText(android.view.View view, String text) {
        java.util.List<android.view.View> found = new java.util.ArrayList<>();
        buttons(view, text, found);
        // buttons() collects matches in depth-first order, so this clicks the one found last. With
        // no match it returns false without clicking; otherwise it returns performClick()'s
        // result.
        return !found.isEmpty() && found.get(found.size() - 1).performClick();
    }

    static void buttons(android.view.View view, String text, java.util.List<android.view.View> found) {
        // contentEquals compares the button's CharSequence, whether a String or styled text,
        // exactly against the wanted text.
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) found.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                buttons(((android.view.ViewGroup) view).getChildAt(i), text, found);
    }

    /**
     * Lets a condition throw checked exceptions, which BooleanSupplier would not allow.
     */
    interface Condition { boolean holds() throws Exception; }

    /**
     * Polls against the real clock with a ten-second budget. Each round idles the main looper to
     * run posted work, then sleeps 20 ms so background threads can progress. A condition that
     * holds at once returns without idling.
     */
    static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A page connected to the event stream: the calls the app pushes to it, and its posts. */
    static final class Page {
        final LocalServer server;
        /**
         * Filled by the listener thread and drained by next() and none(). LinkedBlockingQueue lets
         * the two threads share it without further locking.
         */
        final java.util.concurrent.BlockingQueue<JSONObject> calls = new java.util.concurrent.LinkedBlockingQueue<>();
        /**
         * Stays open for the page's life; close() ends the stream, which ends the listener's loop.
         */
        private final java.net.Socket events;

        Page(LocalServer server) throws Exception {
            this.server = server;
            URL bridge = new URL(server.bridgeBase());
            events = new java.net.Socket(bridge.getHost(), bridge.getPort());
            // A raw socket with a hand-written GET lets the stream be read line by line as it
            // arrives. The secret goes in the k query value, and the Origin is the page's own
            // base.
            events.getOutputStream().write(("GET /__native/events?k=" + server.secret() + " HTTP/1.1\r\nHost: " + bridge.getHost()
                    + "\r\nOrigin: " + server.base() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
            Thread listen = new Thread(() -> {
                try {
                    // Keeps only "data: " lines, each one JSON call; blank lines between events
                    // are skipped. Any exception, such as the socket closing, quietly ends the
                    // thread.
                    for (String line; (line = reader.readLine()) != null;)
                        if (line.startsWith("data: ")) calls.add(new JSONObject(line.substring(6)));
                } catch (Exception closed) {}
            }, "test-page");
            // A daemon thread, so a test that never calls close() still lets the JVM exit.
            listen.setDaemon(true);
            listen.start();
            // Returns only once the server reports a connected reader, so the page is registered
            // before a test posts.
            until(server::connected);
        }

        /** The argument of the next pushed call of that name, the main clock running; others are passed over. */
        JSONObject next(String name) throws Exception {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                // Each round advances the main clock by 100 ms so timed pushes fire, then waits up
                // to 20 ms for a call. Calls with other names are taken off the queue and dropped.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                JSONObject call = calls.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                // A non-object arg is wrapped, so a string "x" comes back as {"value":"x"}; the
                // caller gets an object either way.
                if (call != null && call.getString("call").equals(name)) return call.optJSONObject("arg") == null
                        ? new JSONObject().put("value", call.opt("arg")) : call.getJSONObject("arg");
            }
            throw new AssertionError("no call " + name);
        }

        /** Whether no call of that name comes within the seconds given on the main clock. */
        boolean none(String name, int seconds) throws Exception {
            // Clearing first means only calls pushed during this wait count. For example, seconds
            // = 3 gives 30 steps of 100 ms, and the 300 ms real sleep then lets the listener take
            // in what was pushed.
            calls.clear();
            for (int step = 0; step < seconds * 10; step++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(300);
            for (JSONObject call : calls) if (call.getString("call").equals(name)) return false;
            return true;
        }

        /** Posts on a channel as the page does; host and native messages are then run on the main thread. */
        String post(String channel, JSONObject message) throws Exception {
            // Sent to the bridge listener with the secret in X-FK and the page's Origin. The body
            // is read before idling, so the effects of the handling queued by the post show in
            // later pushes, not in this answer.
            Response answer = http("POST", server.bridgeBase() + "/__native/msg?ch=" + channel, message.toString(),
                    "X-FK", server.secret(), "Origin", server.base());
            shadowOf(Looper.getMainLooper()).idle();
            return answer.body;
        }

        void close() throws java.io.IOException { events.close(); }
    }

    /**
     * Keeps the connection so header() can read response headers after the body has been drained.
     * json() throws if the body is not a JSON object, as with an empty error body.
     */
    static final class Response {
        int status;
        String body;
        HttpURLConnection connection;
        String header(String name) { return connection.getHeaderField(name); }
        JSONObject json() throws Exception { return new JSONObject(body); }
    }

    /** headers: name, value, name, value... */
    static Response http(String method, String url, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a caller can read the Location header, as signIn() does.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // The 20-second read timeout bounds a server that never answers.
        connection.setReadTimeout(20_000);
        for (int i = 0; i < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            // Output is enabled only when there is a body; writing it before getResponseCode sends
            // the request with that body.
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        Response response = new Response();
        response.connection = connection;
        response.status = connection.getResponseCode();
        // For status 400 and above the error stream is read; it can be null, which leaves the body
        // empty.
        InputStream stream = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // try (stream) closes the stream after transferTo has copied it to the end.
        if (stream != null) try (stream) { stream.transferTo(data); }
        response.body = data.toString("UTF-8");
        return response;
    }

    /** Signs the backend's account in as a browser and NativeSignIn would, and keeps the session. */
    static String signIn() throws Exception {
        byte[] secret = new byte[32];
        new java.security.SecureRandom().nextBytes(secret);
        // The 32 random bytes become a 43-character base64url verifier without padding. The
        // challenge is the SHA-256 of the verifier's ASCII bytes, encoded the same way, as PKCE's
        // S256 method defines.
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String redirect = "https://app.notes.example/auth/android/preview/callback";
        Response authorize = http("GET", NativeApi.ORIGIN + "/api/auth/native/authorize?response_type=code&client_id=test"
                + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8") + "&state=s&code_challenge=" + challenge
                + "&code_challenge_method=S256", null);
        // The authorize call must answer with a redirect. The regex keeps the code query value
        // from the Location header, up to the next & or the end.
        String code = authorize.header("Location").replaceAll(".*code=([^&]+).*", "$1");
        // The code is exchanged with the same redirect and the verifier, which the server can
        // check against the earlier challenge.
        Response token = http("POST", NativeApi.ORIGIN + "/api/auth/native/token", "grant_type=authorization_code&code=" + code
                + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8") + "&client_id=test&code_verifier=" + verifier,
                "Content-Type", "application/x-www-form-urlencoded");
        String access = token.json().getString("access_token");
        JSONObject me = NativeApi.json("/api/auth/me", access, "GET", null);
        // The /api/auth/me answer is stored with the token, under a generation one above the last
        // from incrementAndGet.
        SessionStore.saveCurrent(app(), access, me, SessionStore.generation.incrementAndGet());
        return access;
    }
}
