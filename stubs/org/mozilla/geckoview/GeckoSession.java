// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls. Loading
// asks the navigation delegate and, when allowed, reports and logs the address; nothing is drawn
// and no script runs. The page's prompts and permission asks reach the delegates from whoever
// plays the page (tests), as the renderer would call them.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private boolean open;
    private NavigationDelegate navigation;
    private ContentDelegate content;
    private PermissionDelegate permission;
    private PromptDelegate prompt;

    /**
     * The settings are dropped in this stub, whereas GeckoView keeps them for the session.
     */
    public GeckoSession(GeckoSessionSettings settings) {}

    public boolean isOpen() { return open; }
    /**
     * Opening only sets the flag here and ignores the runtime; GeckoView attaches the session to
     * that runtime.
     */
    public void open(GeckoRuntime runtime) { open = true; }
    public void close() { open = false; }
    /**
     * This stub leaves the body empty; GeckoView uses this call to tell the renderer whether the
     * session is in the foreground.
     */
    public void setActive(boolean active) {}

    public void loadUri(String uri) {
        NavigationDelegate delegate = navigation;
        GeckoResult<AllowOrDeny> answer = delegate == null ? null
                : delegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (answer == null) answer = GeckoResult.allow();
        answer.accept(value -> {
            if (value != AllowOrDeny.ALLOW) return;
            Log.i("GeckoSession", "load " + uri);
            // This stub always passes an empty permission list and false for the gesture flag,
            // whereas GeckoView reports the page's stored permissions and whether a user gesture
            // started the load.
            if (delegate != null) delegate.onLocationChange(this, uri, new ArrayList<>(), false);
        });
    }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigation; }
    public void setContentDelegate(ContentDelegate delegate) { content = delegate; }
    public ContentDelegate getContentDelegate() { return content; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permission = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permission; }
    public void setPromptDelegate(PromptDelegate delegate) { prompt = delegate; }
    public PromptDelegate getPromptDelegate() { return prompt; }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> permissions, Boolean hasUserGesture) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }

        class LoadRequest {
            public final String uri;
            public LoadRequest(String uri) { this.uri = uri; }
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0, PERMISSION_DESKTOP_NOTIFICATION = 1, PERMISSION_PERSISTENT_STORAGE = 2;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) { callback.reject(); }
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission) { return null; }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback) { callback.reject(); }

        interface Callback { void grant(); void reject(); }

        interface MediaCallback { void grant(MediaSource video, MediaSource audio); void reject(); }

        class ContentPermission {
            public static final int VALUE_PROMPT = 3, VALUE_DENY = 2, VALUE_ALLOW = 1;
            public final String uri;
            public final int permission;
            public ContentPermission(String uri, int permission) { this.uri = uri; this.permission = permission; }
        }

        class MediaSource {
            public final String id;
            public MediaSource(String id) { this.id = id; }
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }

        /** What goes back to the page: the answer, or null when the prompt was dismissed. */
        class PromptResponse {
            public final Object value;
            PromptResponse(Object value) { this.value = value; }
        }

        class BasePrompt {
            public final String title;
            BasePrompt(String title) { this.title = title; }
            public PromptResponse dismiss() { return new PromptResponse(null); }
            PromptResponse confirmWith(Object value) { return new PromptResponse(value); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;
            public AlertPrompt(String title, String message) { super(title); this.message = message; }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type { public static final int POSITIVE = 0, NEGATIVE = 2; }
            public final String message;
            public ButtonPrompt(String title, String message) { super(title); this.message = message; }
            public PromptResponse confirm(int selection) { return confirmWith(selection); }
        }

        class TextPrompt extends BasePrompt {
            public final String message, defaultValue;
            public TextPrompt(String title, String message, String defaultValue) {
                super(title); this.message = message; this.defaultValue = defaultValue;
            }
            public PromptResponse confirm(String text) { return confirmWith(text); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type { public static final int MENU = 1, SINGLE = 2, MULTIPLE = 3; }
            public final String message;
            public final int type;
            public final Choice[] choices;
            public ChoicePrompt(String title, String message, int type, Choice[] choices) {
                super(title); this.message = message; this.type = type; this.choices = choices;
            }
            public PromptResponse confirm(Choice choice) { return confirmWith(choice.id); }
            public PromptResponse confirm(Choice[] choices) {
                String[] ids = new String[choices.length];
                for (int i = 0; i < choices.length; i++) ids[i] = choices[i].id;
                return confirmWith(ids);
            }

            public static class Choice {
                public final String id, label;
                public final Choice[] items;
                public final boolean separator, disabled, selected;
                public Choice(String id, String label, Choice[] items, boolean separator, boolean disabled, boolean selected) {
                    this.id = id; this.label = label; this.items = items;
                    this.separator = separator; this.disabled = disabled; this.selected = selected;
                }
            }
        }

        class FilePrompt extends BasePrompt {
            public static class Type { public static final int SINGLE = 1, MULTIPLE = 2; }
            public static class Capture { public static final int NONE = 0, ANY = 1, USER = 2, ENVIRONMENT = 3; }
            public final int type, capture;
            public final String[] mimeTypes;
            public FilePrompt(String title, int type, String[] mimeTypes, int capture) {
                super(title); this.type = type; this.mimeTypes = mimeTypes; this.capture = capture;
            }
            public PromptResponse confirm(Context context, Uri[] uris) { return confirmWith(uris); }
        }
    }
}
