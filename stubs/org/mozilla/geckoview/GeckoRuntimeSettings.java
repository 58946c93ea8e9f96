// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    private float fontSizeFactor = 1f;

    public GeckoRuntimeSettings setFontSizeFactor(float factor) { fontSizeFactor = factor; return this; }

    public float getFontSizeFactor() { return fontSizeFactor; }

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        /**
         * Setters ignore their argument in this stub; GeckoView's builder applies each one. Only
         * fontSizeFactor is kept.
         */
        public Builder javaScriptEnabled(boolean enabled) { return this; }
        public Builder remoteDebuggingEnabled(boolean enabled) { return this; }
        public Builder consoleOutput(boolean enabled) { return this; }
        public Builder aboutConfigEnabled(boolean enabled) { return this; }
        public Builder automaticFontSizeAdjustment(boolean enabled) { return this; }
        public Builder fontSizeFactor(float factor) { settings.setFontSizeFactor(factor); return this; }
        public GeckoRuntimeSettings build() { return settings; }
    }
}
