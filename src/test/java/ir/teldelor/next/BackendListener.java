package ir.teldelor.next;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the backend stand-in (stubs/backend) before the tests, outside Robolectric's sandbox. */
public class BackendListener extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception {
        backend.Backend.start();
    }
}
