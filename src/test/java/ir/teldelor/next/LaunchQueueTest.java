/*
 * Checks LaunchQueue's rules without Android. A route offered with a nonce stays pending until
 * that exact nonce is acknowledged, and offering the same nonce again is then refused. A Route
 * with an unknown tab throws IllegalArgumentException when it is constructed, and the widget and
 * focus flags survive only on the chat tab.
 */
package ir.teldelor.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchQueueTest {
    @Test public void routeIsHeldUntilItsNonceIsAcknowledgedAndThenNeverTakenAgain() {
        LaunchQueue queue = new LaunchQueue();
        assertTrue(queue.offer(new LaunchQueue.Route("n1", "notes", "7")));
        // n0 was never offered, so acknowledging it returns false and changes nothing.
        assertFalse("a stale nonce leaves the route pending", queue.acknowledge("n0"));
        assertEquals("notes", queue.pending().tab);
        assertTrue(queue.acknowledge("n1"));
        assertNull(queue.pending());
        assertFalse("an acknowledged route is refused when replayed", queue.offer(new LaunchQueue.Route("n1", "notes", "7")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTabIsRefused() {
        new LaunchQueue.Route("n1", "admin", "");
    }

    @Test public void widgetAndFocusHoldOnlyForTheChatTab() {
        // Both routes ask for widget and focus as true; the notes one comes out with both false.
        LaunchQueue.Route notes = new LaunchQueue.Route("n1", "notes", "", true, true);
        assertFalse(notes.widget || notes.focus);
        LaunchQueue.Route chat = new LaunchQueue.Route("n2", "chat", "", true, true);
        assertTrue(chat.widget && chat.focus);
    }
}
