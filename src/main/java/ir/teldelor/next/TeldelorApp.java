package ir.teldelor.next;

import android.app.Application;

/**
 * Sets the language and the alert flag before any other component runs.
 */
public final class TeldelorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Load the UI language before anything asks for a label.
        L.load(this);
        // Cache whether native alerts are allowed.
        NativeApi.nativeAlerts = PhoneReminders.allowed(this);
    }
}
