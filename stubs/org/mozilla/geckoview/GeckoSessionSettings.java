// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final class Builder {
        public Builder allowJavascript(boolean allow) { return this; }
        public Builder usePrivateMode(boolean enabled) { return this; }
        public Builder suspendMediaWhenInactive(boolean suspend) { return this; }
        public GeckoSessionSettings build() { return new GeckoSessionSettings(); }
    }
}
