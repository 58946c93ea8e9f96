// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
