/*
 * Holds at most one pending launch route until it is acknowledged by nonce, and remembers recent
 * acknowledged nonces so that a replayed route is refused. Route checks every field when it is
 * built, so a held route's fields always match their patterns.
 */
package ir.teldelor.next;

import java.util.LinkedHashSet;
import java.util.Set;

final class LaunchQueue {
    private Route pending;
    private final Set<String> acknowledged = new LinkedHashSet<>();

    synchronized boolean offer(Route route) {
        // A newer offer replaces any unacknowledged route. Only nonces that were already
        // acknowledged are refused.
        if (acknowledged.contains(route.nonce)) return false;
        pending = route;
        return true;
    }
    synchronized Route pending() { return pending; }
    synchronized boolean acknowledge(String nonce) {
        if (pending == null || !pending.nonce.equals(nonce)) return false;
        acknowledged.add(nonce);
        pending = null;
        // Keeps the 64 most recent nonces. LinkedHashSet iterates in insertion order, so the
        // oldest nonce is evicted first.
        if (acknowledged.size() > 64) acknowledged.remove(acknowledged.iterator().next());
        return true;
    }

    static final class Route {
        final String nonce, tab, entity;
        final boolean widget, focus;
        Route(String nonce, String tab, String entity) {
            this(nonce, tab, entity, false, false);
        }
        Route(String nonce, String tab, String entity, boolean widget, boolean focus) {
            if (nonce == null || !nonce.matches("[a-zA-Z0-9_-]{1,80}"))
                throw new IllegalArgumentException("nonce");
            if (tab == null || !tab.matches("inbox|notes|record|chat|timeline|plans|settings"))
                throw new IllegalArgumentException("tab");
            if (entity == null || !entity.matches("[a-zA-Z0-9_-]{0,128}"))
                throw new IllegalArgumentException("entity");
            this.nonce = nonce;
            this.tab = tab;
            this.entity = entity;
            // widget is honoured only for the chat tab, and focus only when widget survived. For
            // example, ("n1","notes","",true,true) leaves both false.
            this.widget = widget && tab.equals("chat");
            this.focus = this.widget && focus;
        }
    }
}
