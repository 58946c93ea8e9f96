/*
 * Hosts a web app inside a GeckoView and connects it to native features through LocalServer, which
 * relays the page's messages to message() and carries calls back through the Page wrapper. The
 * GeckoSession and GeckoRuntime are static, so a recreated activity reattaches to the already
 * loaded page instead of loading it again. Launch intents, deep links and widget taps become
 * routes in a LaunchQueue; deliverRoute() sends the pending route to the page, and a one-second
 * timer resends it while the activity is resumed until the page answers with route-accepted.
 * Navigation, permission, media and file-prompt requests from Gecko are answered here, and several
 * of them wait on Android activity or permission results that arrive later under fixed request
 * codes.
 */
package ir.teldelor.next;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;

public final class MainActivity extends ComponentActivity implements LocalServer.Bridge {
    /**
     * Narrow view of the page that is handed to PlatformHost, so that it reaches the web content
     * only through the local server and the current session.
     */
    interface Page { void call(String name, String json); String url(); void load(String url); }
    /**
     * Static so the open session outlives this activity instance; onDestroy closes it only when
     * the activity is finishing.
     */
    private static GeckoSession session;
    private static GeckoRuntime runtime;
    private final OriginPolicy policy = new OriginPolicy(NativeApi.ORIGIN);
    private final LaunchQueue routes = new LaunchQueue();
    private FrameLayout frame;
    private GeckoView web;
    private LocalServer server;
    private PlatformHost platform;
    /**
     * Becomes true when the page sends "ready", or straight away in onCreate when an open session
     * is reused; routes are delivered only after that.
     */
    private boolean ready;
    /**
     * Written by onLocationChange; volatile so a read on another thread sees the latest address.
     */
    private volatile String location = "";
    /**
     * Nonce of the last delivered route that asked for focus; a composer-focused message opens the
     * keyboard only if it echoes this value.
     */
    private String focusNonce = "";
    private final Handler routeTimer = new Handler(Looper.getMainLooper());
    /**
     * Resends the pending route every 1000 ms until the page acknowledges it; onResume starts the
     * loop and onPause stops it.
     */
    private final Runnable routeRetry = new Runnable() {
        @Override public void run() {
            if (routes.pending() != null) deliverRoute();
            routeTimer.postDelayed(this, 1000);
        }
    };
    /**
     * Result and prompt of the open file chooser, kept until onActivityResult answers request 42
     * or 43.
     */
    private GeckoResult<GeckoSession.PromptDelegate.PromptResponse> fileResult;
    private GeckoSession.PromptDelegate.FilePrompt filePrompt;
    private File cameraFile;
    /**
     * Microphone request waiting for the RECORD_AUDIO result under request code 41, together with
     * the audio sources it offered.
     */
    private GeckoSession.PermissionDelegate.MediaCallback microphone;
    private GeckoSession.PermissionDelegate.MediaSource[] mediaSources;
    /**
     * Gecko's Android permission callback waiting for the result of request code 43.
     */
    private GeckoSession.PermissionDelegate.Callback androidPermission;

    /**
     * Each method does nothing and returns an empty value while server or session is null, so
     * calls made before onCreate has set them up are dropped.
     */
    private final Page page = new Page() {
        @Override public void call(String name, String json) {
            if (server != null) server.call(name, json);
        }

        @Override public String url() {
            if (server == null) return "";
            return server.remote(location);
        }

        @Override public void load(String url) {
            if (session == null || server == null) return;
            session.loadUri(server.page(url));
        }
    };

    /**
     * Lazily builds one process-wide runtime from the application context, so it does not hold on
     * to an activity; synchronized so two callers cannot both create one. The font scale is
     * applied once here and later updated in onConfigurationChanged.
     */
    static synchronized GeckoRuntime runtime(Context context) {
        if (runtime == null) {
            GeckoRuntimeSettings.Builder settings = new GeckoRuntimeSettings.Builder()
                    .javaScriptEnabled(true)
                    .remoteDebuggingEnabled(false)
                    .consoleOutput(false)
                    .aboutConfigEnabled(false)
                    .automaticFontSizeAdjustment(false)
                    .fontSizeFactor(context.getResources().getConfiguration().fontScale);
            runtime = GeckoRuntime.create(context.getApplicationContext(), settings.build());
        }
        return runtime;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Content is drawn edge to edge; the insets listener pads the frame instead, using the
        // taller of the navigation bar and the keyboard at the bottom. Example: bars.bottom 48 and
        // ime.bottom 820 give a bottom padding of 820, so the page shrinks above the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.rgb(32, 32, 32));
        setContentView(frame);
        ViewCompat.setOnApplyWindowInsetsListener(frame, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consuming the insets keeps the GeckoView from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        server = LocalServer.get(this);
        web = new GeckoView(this);
        web.coverUntilFirstPaint(Color.rgb(32, 32, 32));
        frame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // A new session is created only if none exists or the old one was closed; otherwise the
        // page loaded by an earlier instance of this activity stays in place.
        boolean created = session == null || !session.isOpen();
        if (created) {
            session = new GeckoSession(new GeckoSessionSettings.Builder()
                    .allowJavascript(true)
                    .usePrivateMode(false)
                    .suspendMediaWhenInactive(true)
                    .build());
            session.open(runtime(this));
        }
        // Delegates are set again even on a reused session, because they capture this activity
        // instance.
        delegates(session);
        web.setSession(session);
        platform = new PlatformHost(this, page);
        server.bridge(this);
        // Back first closes a visible keyboard; otherwise the page decides, and it may reply with
        // back-exit.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(frame);
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    WindowCompat.getInsetsController(getWindow(), frame).hide(WindowInsetsCompat.Type.ime());
                    return;
                }
                page.call("__teldelorHost.back", null);
            }
        });
        // The launch intent is queued as a route before any page load, so it is waiting when the
        // page reports ready.
        accept(getIntent());
        if (created) {
            SharedPreferences preferences = getSharedPreferences("engine", MODE_PRIVATE);
            // Only the first start ever passes a language. Any saved language other than "en"
            // counts as right-to-left: "en" loads /?lang=en, while "fa", "de" or a missing value
            // load /?lang=fa.
            if (!preferences.getBoolean("gecko-started", false)) {
                preferences.edit().putBoolean("gecko-started", true).apply();
                boolean rtl = !"en".equals(WidgetState.preferences(this).getString("language", "fa"));
                page.load("/?lang=" + (rtl ? "fa" : "en"));
            } else {
                page.load("/");
            }
        } else {
            // The reused page is already running and will not send "ready" again, so the queued
            // route is sent now.
            ready = true;
            deliverRoute();
        }
    }

    /**
     * Runs on the server's thread. "host" and "native" are moved to the UI thread and answered at
     * once with an empty string; "local" is answered synchronously with PlatformHost's result.
     * Unknown channels also get an empty string.
     */
    @Override public String message(String channel, String payload) throws Exception {
        switch (channel) {
        case "host":
            runOnUiThread(() -> onHost(payload));
            return "";
        case "native":
            runOnUiThread(() -> {
                if (platform != null) platform.onNative(payload);
            });
            return "";
        case "local":
            if (platform == null) {
                return "";
            }
            return platform.onLocal(payload);
        default:
            return "";
        }
    }
    @Override public WebResourceResponse media(WebResourceRequest request) {
        if (platform == null) return null;
        return platform.audio(request);
    }
    /**
     * Called when the page reconnects to the server; a pending route is resent only if the page
     * has already reported ready.
     */
    @Override public void pageConnected() {
        runOnUiThread(() -> {
            if (ready) deliverRoute();
        });
    }

    /**
     * Set when the page confirms the composer has focus; it makes showWidgetKeyboard act once,
     * possibly later when the window gains focus.
     */
    private boolean imeRequested;

    /**
     * Malformed JSON and any exception thrown while handling a message are swallowed, and unknown
     * types are ignored.
     */
    private void onHost(String payload) {
        try {
            JSONObject message = new JSONObject(payload);
            switch (message.optString("type")) {
            case "ready":
                ready = true;
                deliverRoute();
                platform.syncCookie();
                Onboarding.maybeShow(this);
                // The record extra is removed after use, so a later ready message does not start
                // recording again.
                if (getIntent().getBooleanExtra("native_start_record", false)) {
                    getIntent().removeExtra("native_start_record");
                    platform.requestRecord(getIntent().getStringExtra("native_record_purpose"));
                }
                return;
            case "route-accepted":
                routes.acknowledge(message.optString("nonce"));
                return;
            case "haptic":
                // HapticFeedbackConstants.CONFIRM exists from API 30; older devices and other
                // kinds get CLOCK_TICK.
                boolean strong = "confirm".equals(message.optString("kind")) && Build.VERSION.SDK_INT >= 30;
                web.performHapticFeedback(strong ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CLOCK_TICK);
                return;
            case "composer-focused":
                // An empty nonce or one from an older route is ignored, so a stale focus message
                // does not pop up the keyboard.
                if (!focusNonce.isEmpty() && focusNonce.equals(message.optString("nonce"))) {
                    imeRequested = true;
                    showWidgetKeyboard();
                }
                return;
            case "widget-chat-left":
                imeRequested = false;
                focusNonce = "";
                // Removing the widget extras keeps accept(getIntent()) in a recreated activity
                // from treating the launch as a widget chat again.
                getIntent().removeExtra("widget_chat");
                getIntent().removeExtra("widget_focus");
                return;
            case "back-exit":
                moveTaskToBack(true);
                return;
            case "document-bound":
                deliverRoute();
                return;
            case "theme":
                // Accepts rgb or rgba text with integer channels and clamps each one to 255;
                // example "rgba(20, 30, 300, 0.5)" becomes rgb(20, 30, 255) and the alpha is
                // ignored. Anything else, such as a hex color, leaves the theme unchanged.
                Matcher match = Pattern
                        .compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*[\\d.]+)?\\)")
                        .matcher(message.optString("color"));
                if (match.matches()) {
                    int color = Color.rgb(
                            Math.min(255, Integer.parseInt(match.group(1))),
                            Math.min(255, Integer.parseInt(match.group(2))),
                            Math.min(255, Integer.parseInt(match.group(3))));
                    frame.setBackgroundColor(color);
                    getWindow().setNavigationBarColor(color);
                    getWindow().setStatusBarColor(color);
                    // "dark" defaults to true when missing, which gives light-colored bar icons on
                    // the dark background.
                    WindowCompat.getInsetsController(getWindow(), frame).setAppearanceLightStatusBars(!message.optBoolean("dark", true));
                    WindowCompat.getInsetsController(getWindow(), frame).setAppearanceLightNavigationBars(!message.optBoolean("dark", true));
                }
                return;
            }
        } catch (Exception ignored) {}
    }

    private void delegates(GeckoSession target) {
        target.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public void onLocationChange(GeckoSession session, String uri,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions, Boolean gesture) {
                location = uri == null ? "" : uri;
            }
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                    GeckoSession.NavigationDelegate.LoadRequest request) {
                // Local-server pages, about:, data: and blob: load normally. Requiring "/" after
                // the base or an exact match keeps an address that only begins with the same text
                // from being allowed.
                String uri = request.uri;
                if (uri.startsWith(server.base() + "/") || uri.equals(server.base())
                        || uri.startsWith("about:") || uri.startsWith("data:") || uri.startsWith("blob:")) {
                    return GeckoResult.allow();
                }
                // The remote address is mapped to its local-server address with the server secret
                // in the fragment; the original request is denied so only that load happens.
                if (policy.sameOrigin(uri)) {
                    // Same-origin remote pages are reloaded through the local server.
                    runOnUiThread(() -> MainActivity.session.loadUri(server.local(uri) + "#fk=" + server.secret()));
                    return GeckoResult.deny();
                }
                // Every other address is denied inside the app and may be handed to an external
                // app.
                openOutside(uri);
                return GeckoResult.deny();
            }
            // Pages are never opened in a new Gecko window; the address goes to an external app
            // and returning null creates no session.
            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
                openOutside(uri);
                return null;
            }
        });
        target.setContentDelegate(new GeckoSession.ContentDelegate() {
            // A crashed or killed content process triggers a restart of the session on the UI
            // thread.
            public void onCrash(GeckoSession session) { restart(); }
            public void onKill(GeckoSession session) { restart(); }
        });
        target.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
                // Nothing requested, or everything already granted, is granted at once; otherwise
                // only the missing permissions are asked for.
                if (permissions == null || permissions.length == 0) {
                    callback.grant();
                    return;
                }
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    callback.grant();
                    return;
                }
                androidPermission = callback;
                // Code 43 is also used for the camera in onActivityResult, but permission results
                // arrive in onRequestPermissionsResult, so the two do not meet.
                requestPermissions(missing.toArray(new String[0]), 43);
            }
            public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session,
                    GeckoSession.PermissionDelegate.ContentPermission request) {
                // Only persistent storage is allowed; every other content permission is denied.
                return GeckoResult.fromValue(request.permission == GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE
                        ? GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW
                        : GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY);
            }
            public void onMediaPermissionRequest(GeckoSession session, String uri,
                    MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
                // Only audio-only requests from a local-server page are considered; any video, no
                // audio, or another origin is rejected.
                if (audio == null || audio.length == 0 || (video != null && video.length > 0)
                        || !uri.startsWith(server.base())) {
                    callback.reject();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    callback.grant(null, audio[0]);
                    return;
                }
                // A request that is still waiting is rejected before it is replaced, so Gecko is
                // not left without an answer.
                if (microphone != null) microphone.reject();
                microphone = callback;
                mediaSources = audio;
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 41);
            }
        });
        target.setPromptDelegate(new Prompts());
    }

    /**
     * Closes the old session, ignoring errors, opens a fresh one with delegates and reloads the
     * start page. ready is false until the new page sends "ready", so routes wait until then.
     */
    private void restart() {
        runOnUiThread(() -> {
            try {
                if (session != null) session.close();
            } catch (Exception ignored) {}
            session = new GeckoSession(new GeckoSessionSettings.Builder().allowJavascript(true).build());
            session.open(runtime(this));
            delegates(session);
            web.setSession(session);
            ready = false;
            page.load("/");
        });
    }

    private void openOutside(String address) {
        if (address == null) return;
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        // Only web, mail, phone and SMS schemes leave the app; any other scheme, or an address
        // with no scheme, is dropped silently.
        if (!("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme)
                || "tel".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))) return;
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {}
        });
    }

    /**
     * Turns an intent into a route. Explicit tab and entity extras come first; an app-page deep
     * link fills in the tab and, from the first matching query key, the entity. Example: ?note=abc
     * gives tab "notes" and entity "abc", while reminder and task both map to "timeline".
     */
    private void accept(Intent intent) {
        if (intent == null) return;
        WidgetChat.stopFromTap(this, intent);
        String tab = intent.getStringExtra("tab"), entity = intent.getStringExtra("entity");
        String nonce = intent.getStringExtra("route_nonce");
        Uri deep = intent.getData();
        if (deep != null && policy.appPage(deep.toString())) {
            if (tab == null) tab = deep.getQueryParameter("tab");
            for (String kind : new String[] { "chat", "note", "reminder", "plan", "task" })
                if (deep.getQueryParameter(kind) != null) {
                    entity = deep.getQueryParameter(kind);
                    tab = kind.equals("chat") ? "chat" : kind.equals("note") ? "notes" : kind.equals("plan") ? "plans" : "timeline";
                    break;
                }
        }
        // Without a tab, only a launcher (ACTION_MAIN) intent becomes a route: the inbox with a
        // fresh nonce. Other intents are not queued.
        if (tab == null) if (!Intent.ACTION_MAIN.equals(intent.getAction())) return; else { tab = "inbox"; entity = ""; nonce = UUID.randomUUID().toString(); }
        // Widget mode applies only to the chat tab. The conversation is taken from HatiStore only
        // if the widget's owner matches the current session id; otherwise the entity is empty.
        boolean widget = intent.getBooleanExtra("widget_chat", false) && "chat".equals(tab);
        if (widget) {
            WidgetChat.resumeFromOpen(this);
            nonce = UUID.randomUUID().toString();
            entity = SessionStore.id(this).equals(intent.getStringExtra("widget_owner"))
                    ? HatiStore.get(this).optString("conversation_id") : "";
        }
        // A missing nonce is replaced with a random one. A route that LaunchQueue rejects with
        // IllegalArgumentException is dropped.
        try { routes.offer(new LaunchQueue.Route(nonce == null ? UUID.randomUUID().toString() : nonce, tab, entity == null ? "" : entity,
                widget, intent.getBooleanExtra("widget_focus", false))); } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Sends the pending route without removing it from the queue; the retry timer resends it until
     * the page answers route-accepted and routes.acknowledge is called with that nonce.
     */
    private void deliverRoute() {
        LaunchQueue.Route route = routes.pending();
        if (route == null || session == null || !server.connected()) return;
        try {
            JSONObject message = new JSONObject()
                    .put("nonce", route.nonce)
                    .put("tab", route.tab)
                    .put("entity", route.entity)
                    .put("widget", route.widget)
                    .put("focus", route.focus);
            if (route.widget) message.put("hati", WidgetChat.snapshot(this));
            // Each delivery replaces the focus nonce and clears any earlier keyboard request, so
            // only this route's composer-focused reply counts.
            focusNonce = route.focus ? route.nonce : "";
            imeRequested = false;
            page.call("__teldelorHost.route", message.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing unless the page has asked and the window has focus; in that case
     * onWindowFocusChanged calls it again later. The flags are cleared first, so the keyboard is
     * opened once per route.
     */
    private void showWidgetKeyboard() {
        if (!imeRequested || focusNonce.isEmpty() || !hasWindowFocus() || web == null) return;
        imeRequested = false;
        focusNonce = "";
        web.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
        WindowCompat.getInsetsController(getWindow(), web).show(WindowInsetsCompat.Type.ime());
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) showWidgetKeyboard();
    }

    /**
     * Stored with setIntent so later getIntent() calls see the new extras. Routes and recording
     * start at once only if the page is ready; otherwise the ready message handles them.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        accept(intent);
        if (ready) {
            deliverRoute();
            if (intent.getBooleanExtra("native_start_record", false)) {
                intent.removeExtra("native_start_record");
                platform.requestRecord(getIntent().getStringExtra("native_record_purpose"));
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Keeps the web text size in line with the system font scale after the configuration
        // changes.
        if (runtime != null) runtime.getSettings().setFontSizeFactor(config.fontScale);
        NativeWidgets.refreshAll(this);
    }

    @Override protected void onResume() {
        super.onResume();
        if (session != null) session.setActive(true);
        if (platform != null) platform.resume();
        AppUpdate.onReturn(this);
        Onboarding.refresh(this);
        // Removing the callback first keeps a second resume from starting a second timer loop.
        routeTimer.removeCallbacks(routeRetry);
        routeTimer.post(routeRetry);
    }

    @Override protected void onStart() {
        super.onStart();
        AppUpdate.onOpen(this);
    }

    @Override protected void onStop() {
        // Skipped during a configuration change, since the same screen comes back at once.
        if (!isChangingConfigurations()) AppUpdate.onLeave();
        super.onStop();
    }

    @Override protected void onPause() {
        routeTimer.removeCallbacks(routeRetry);
        if (platform != null) platform.pause();
        super.onPause();
    }

    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Sign-in and export results go to PlatformHost; requests 43 and 42 complete the waiting
        // file prompt.
        if (request == NativeSignIn.REQUEST && platform != null) platform.authResult(result, intent);
        if (request == 54 && platform != null) platform.exportResult(result, intent);
        if (request == 43 && fileResult != null) {
            File captured = cameraFile;
            cameraFile = null;
            GeckoSession.PromptDelegate.FilePrompt prompt = filePrompt;
            GeckoResult<GeckoSession.PromptDelegate.PromptResponse> pending = fileResult;
            filePrompt = null;
            fileResult = null;
            // A photo counts only if the result is OK and the file is non-empty; otherwise the
            // prompt is dismissed.
            pending.complete(result == RESULT_OK && captured != null && captured.length() > 0
                    ? prompt.confirm(this, new Uri[] {
                    FileProvider.getUriForFile(this,
                            getPackageName() + ".camera", captured) })
                    : prompt.dismiss());
        }
        if (request != 42 || fileResult == null) return;
        List<Uri> uris = new ArrayList<>();
        if (result == RESULT_OK && intent != null) {
            // Multiple picks come as clip data, capped at 20 items; a single pick comes as the
            // intent data.
            if (intent.getClipData() != null)
                for (int i = 0; i < Math.min(20, intent.getClipData().getItemCount()); i++)
                    uris.add(intent.getClipData().getItemAt(i).getUri());
            else if (intent.getData() != null)
                uris.add(intent.getData());
        }
        // Only content: URIs are passed to the page; if none are left, the prompt is dismissed.
        uris.removeIf(uri -> !"content".equals(uri.getScheme()));
        GeckoResult<GeckoSession.PromptDelegate.PromptResponse> pending = fileResult;
        GeckoSession.PromptDelegate.FilePrompt prompt = filePrompt;
        fileResult = null;
        filePrompt = null;
        pending.complete(uris.isEmpty()
                ? prompt.dismiss()
                : prompt.confirm(this, uris.toArray(new Uri[0])));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == ReminderPermissions.REQUEST) ReminderPermissions.changed(this);
        if (request == AlarmMode.NOTIFICATION_REQUEST) {
            ReminderPermissions.changed(this);
            if (platform != null) platform.refreshAlarmSettings();
        }
        if (request == 53 && platform != null) platform.permissionResult();
        if (request == 41 && microphone != null) {
            // Grants the first audio source saved in onMediaPermissionRequest if RECORD_AUDIO is
            // now held, otherwise rejects; either way the waiting request is cleared.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && mediaSources != null)
                microphone.grant(null, mediaSources[0]);
            else microphone.reject();
            microphone = null;
            mediaSources = null;
        }
        if (request == 43 && androidPermission != null) {
            boolean granted = true;
            // All requested permissions must be granted; a single denial rejects the whole Gecko
            // request.
            for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
            GeckoSession.PermissionDelegate.Callback callback = androidPermission;
            if (granted) callback.grant();
            else callback.reject();
            androidPermission = null;
        }
        if (request == Onboarding.REQUEST) Onboarding.next(this);
    }

    @Override protected void onDestroy() {
        // The update and onboarding sheets close with this screen; the next screen offers them again.
        AppUpdate.onClose();
        Onboarding.close();
        if (platform != null) platform.close();
        if (server != null) server.bridge(null);
        // Waiting file and microphone requests are answered, so Gecko is not left waiting on a
        // destroyed activity.
        if (fileResult != null && filePrompt != null) fileResult.complete(filePrompt.dismiss());
        if (microphone != null) microphone.reject();
        if (web != null) {
            web.releaseSession();
            frame.removeView(web);
        }
        // The session is closed only when the activity is finishing; when it is only being
        // recreated, the static session stays open for the next instance.
        if (isFinishing() && session != null) {
            session.close();
            session = null;
        }
        super.onDestroy();
    }

    /**
     * Shows Gecko's page dialogs as native AlertDialogs with English or Persian buttons chosen by
     * L.en(). Each dialog completes its GeckoResult once, from a button or from cancel.
     */
    private final class Prompts implements GeckoSession.PromptDelegate {
        public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            GeckoResult<PromptResponse> result = new GeckoResult<>();
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(prompt.message)
                    .setPositiveButton(L.en() ? "OK" : "باشه", (dialog, which) -> result.complete(prompt.dismiss()))
                    .setOnCancelListener(dialog -> result.complete(prompt.dismiss()))
                    .show();
            return result;
        }

        public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            GeckoResult<PromptResponse> result = new GeckoResult<>();
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(prompt.title)
                    .setMessage(prompt.message)
                    .setPositiveButton(L.en() ? "OK" : "باشه", (dialog, which) -> result.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE)))
                    .setNegativeButton(L.en() ? "Cancel" : "لغو", (dialog, which) -> result.complete(prompt.confirm(ButtonPrompt.Type.NEGATIVE)))
                    .setOnCancelListener(dialog -> result.complete(prompt.dismiss()))
                    .show();
            return result;
        }

        public GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
            GeckoResult<PromptResponse> result = new GeckoResult<>();
            EditText input = new EditText(MainActivity.this);
            input.setText(prompt.defaultValue);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(prompt.title)
                    .setMessage(prompt.message)
                    .setView(input)
                    .setPositiveButton(L.en() ? "OK" : "باشه", (dialog, which) -> result.complete(prompt.confirm(input.getText().toString())))
                    .setNegativeButton(L.en() ? "Cancel" : "لغو", (dialog, which) -> result.complete(prompt.dismiss()))
                    .setOnCancelListener(dialog -> result.complete(prompt.dismiss()))
                    .show();
            return result;
        }

        /**
         * Groups are flattened into their items and separators and disabled entries are left out,
         * so dialog indexes map straight into options. If several are marked selected, the last
         * one is pre-selected.
         */
        public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            GeckoResult<PromptResponse> result = new GeckoResult<>();
            List<ChoicePrompt.Choice> options = new ArrayList<>();
            for (ChoicePrompt.Choice choice : prompt.choices) {
                if (choice.items != null) {
                    for (ChoicePrompt.Choice item : choice.items)
                        if (!item.separator && !item.disabled) options.add(item);
                } else if (!choice.separator && !choice.disabled) options.add(choice);
            }
            String[] labels = new String[options.size()];
            int selected = -1;
            for (int i = 0; i < options.size(); i++) {
                labels[i] = options.get(i).label;
                if (options.get(i).selected) selected = i;
            }
            if (prompt.type == ChoicePrompt.Type.MULTIPLE) {
                boolean[] checked = new boolean[options.size()];
                for (int i = 0; i < checked.length; i++) checked[i] = options.get(i).selected;
                // The checkbox listener keeps the checked array up to date, and OK confirms every
                // item still checked.
                new AlertDialog.Builder(MainActivity.this).setTitle(prompt.title)
                        .setMultiChoiceItems(labels, checked, (dialog, which, on) -> checked[which] = on)
                        .setPositiveButton(L.en() ? "OK" : "باشه", (dialog, which) -> {
                            List<ChoicePrompt.Choice> picked = new ArrayList<>();
                            for (int i = 0; i < checked.length; i++) if (checked[i]) picked.add(options.get(i));
                            result.complete(prompt.confirm(picked.toArray(new ChoicePrompt.Choice[0])));
                        }).setOnCancelListener(dialog -> result.complete(prompt.dismiss())).show();
                return result;
            }
            new AlertDialog.Builder(MainActivity.this).setTitle(prompt.title)
                    .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                        result.complete(prompt.confirm(options.get(which)));
                        dialog.dismiss();
                    }).setOnCancelListener(dialog -> result.complete(prompt.dismiss())).show();
            return result;
        }

        /**
         * A chooser that is still open is dismissed first, since only one pending file result is
         * kept.
         */
        public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            if (fileResult != null) fileResult.complete(filePrompt.dismiss());
            fileResult = new GeckoResult<>();
            filePrompt = prompt;
            // Uses the camera only when capture is asked for and the first MIME type is an image;
            // if it cannot start, the document picker is used instead.
            if (prompt.capture != FilePrompt.Capture.NONE && prompt.mimeTypes != null
                    && prompt.mimeTypes.length > 0 && prompt.mimeTypes[0].startsWith("image/")) {
                try {
                    File directory = new File(getCacheDir(), "camera");
                    directory.mkdirs();
                    File[] old = directory.listFiles();
                    if (old != null) for (File file : old) {
                        // Photos older than 86,400,000 ms, which is 24 hours, are deleted from the
                        // camera cache.
                        if (System.currentTimeMillis() - file.lastModified() > 86_400_000) file.delete();
                    }
                    cameraFile = new File(directory, "photo-" + System.currentTimeMillis() + ".jpg");
                    Uri output = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".camera", cameraFile);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, output)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Clip data together with the grant flags lets the camera app write to the
                    // FileProvider URI.
                    camera.setClipData(ClipData.newRawUri("photo", output));
                    startActivityForResult(camera, 43);
                    return fileResult;
                } catch (ActivityNotFoundException | IllegalArgumentException unavailable) {
                    cameraFile = null;
                }
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = prompt.mimeTypes == null || prompt.mimeTypes.length == 0
                    ? new String[] { "*/*" } : prompt.mimeTypes;
            intent.setType(types.length == 1 ? types[0] : "*/*");
            if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prompt.type == FilePrompt.Type.MULTIPLE);
            try {
                startActivityForResult(intent, 42);
            } catch (ActivityNotFoundException unavailable) {
                // With no picker available the prompt is dismissed at once.
                GeckoResult<PromptResponse> pending = fileResult;
                fileResult = null;
                pending.complete(prompt.dismiss());
            }
            return fileResult;
        }
    }
}
