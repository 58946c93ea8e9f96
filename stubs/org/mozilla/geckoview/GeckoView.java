// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls. A plain
// view that holds its session and draws nothing.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void coverUntilFirstPaint(int color) { setBackgroundColor(color); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public GeckoSession getSession() { return session; }
}
