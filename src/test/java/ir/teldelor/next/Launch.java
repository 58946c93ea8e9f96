package ir.teldelor.next;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here, as the launcher does it (README: mvn test
 * -Dtest=Launch). Prints the page the renderer was asked to load and keeps the main looper turning
 * until stopped, so the page can be opened in a browser and reach the app's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, packageName + ".androidx-startup");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(packageName, MainActivity.class.getName())).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeckoSession")) System.out.println("page: " + item.msg.substring(5));
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", Long.MAX_VALUE / 4000) * 1000;
        while (System.currentTimeMillis() < end) {
            // The main clock follows the real one, so timed work (ticks, retries) runs too.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
