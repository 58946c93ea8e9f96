/*
 * Runs one hati conversation as a foreground service. It processes HatiStore's current
 * conversation on a background thread, under a 9-minute wake lock and an 8-minute deadline. When
 * the thread ends, the main thread either launches a newer busy conversation or stops foreground
 * and the service. The static running flag tells other starts that work is underway. closed, set
 * by the deadline, onTimeout or onDestroy, makes later starts hand their work back to HatiWorker.
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

/** Foreground host for one hati conversation process. */
public final class HatiService extends Service {
    /**
     * Read from several threads, hence volatile; it is true from the first accepted start until
     * the run finishes or the service is destroyed.
     */
    static volatile boolean running;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;
    private PowerManager.WakeLock wake;
    private boolean closed;
    /**
     * The most recent startId, so stopSelfResult only stops the service when no newer start has
     * arrived since.
     */
    private int latestStart;
    /**
     * Marks the service closed, cancels the thread's NativeApi call, interrupts the thread, then
     * stops the service.
     */
    private final Runnable deadline = () -> {
        closed = true;
        NativeApi.cancel(thread);
        if (thread != null) {
            thread.interrupt();
        }
        stopSelf();
    };

    static void start(Context context) {
        try {
            context.startForegroundService(new Intent(context, HatiService.class));
        } catch (RuntimeException ignored) {
        }
        // HatiWorker is scheduled whether or not the foreground start succeeded; a failed start is
        // swallowed.
        HatiWorker.schedule(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        // A start arriving after shutdown began is handed back to the worker.
        if (closed) {
            stopSelf(startId);
            HatiWorker.schedule(this);
            return START_NOT_STICKY;
        }
        if (running && !closed) {
            // A start during a live run is ignored, but its startId was recorded above for the
            // final stopSelfResult.
            return START_NOT_STICKY;
        }
        closed = false;
        running = true;
        Notification content = HatiNotice.base(this, L.t("در حال پیگیری درخواستت…"))
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(5091, content, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(5091, content);
        }
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "example:hati-turn");
        // Wake lock for 9 minutes; the deadline stops the service after 8.
        wake.acquire(9L * 60_000);
        // Posted on the main handler; it is removed when the run ends normally.
        main.postDelayed(deadline, 8L * 60_000);
        launch();
        return START_NOT_STICKY;
    }

    private void launch() {
        // The id is captured before the run, so afterwards it can tell whether a different
        // conversation took its place.
        String startedId = HatiStore.get(this).optString("id");
        thread = new Thread(() -> {
            try {
                HatiConversation.process(this, startedId);
            } catch (Exception error) {
                HatiWorker.failed(this, startedId, error);
            } finally {
                main.post(() -> {
                    // Once closed, cleanup is left to the deadline or onDestroy.
                    if (closed) return;
                    JSONObject now = HatiStore.get(this);
                    // A different conversation that is now busy (and not
                    // recording) is run right away in the same service.
                    if (!startedId.equals(now.optString("id"))
                            && HatiStore.busy(now)
                            && !now.optString("status").equals("recording")) {
                        launch();
                        return;
                    }
                    // Removes the pending deadline so that it cannot fire after this run has
                    // finished.
                    main.removeCallbacks(deadline);
                    running = false;
                    NativeWidgets.refreshChat(this);
                    stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    stopSelfResult(latestStart);
                });
            }
        }, "hati-widget");
        thread.start();
    }

    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        // The system's foreground-service timeout takes the same shutdown path as the deadline.
        deadline.run();
    }

    @Override
    public void onDestroy() {
        closed = true;
        main.removeCallbacks(deadline);
        NativeApi.cancel(thread);
        if (thread != null) {
            thread.interrupt();
        }
        // The timed wake lock may already have expired, so it is released only while still held.
        if (wake != null && wake.isHeld()) {
            wake.release();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
