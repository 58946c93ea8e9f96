/*
 * Uploads one saved recording at a time as a foreground service. onStartCommand claims the shared
 * activeId, posts a 25-minute deadline on the main thread and runs RecordingTransfer.perform on a
 * single worker thread under a partial wake lock. Completion, failure and the deadline each cancel
 * the worker thread through NativeApi and stop the service; on failure the record stays saved
 * locally with an error text.
 */
package ir.teldelor.next;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TransferService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the worker when it starts, so the deadline and onDestroy can pass that thread to
     * NativeApi.cancel.
     */
    private volatile Thread transferThread;
    private volatile PowerManager.WakeLock wake;
    /**
     * Static so other components can see whether a transfer is running; empty means idle, and the
     * worker's finally block empties it again.
     */
    static volatile String activeId = "";
    /**
     * Runs after 25 minutes or from onTimeout: it stops the worker instead of waiting for it,
     * marks the record saved with a retry message, and stops the service.
     */
    private final Runnable deadline = () -> {
        NativeApi.cancel(transferThread);
        worker.shutdownNow();
        try {
            if (!activeId.isEmpty()) {
                RecordStore.update(this, activeId, "status", "saved", "error",
                        L.t("ارسال طول کشید؛ فایل روی گوشی محفوظ است. دوباره تلاش کن."));
            }
        } catch (Exception ignored) {
        }
        NativeWidgets.refreshAll(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? "" : intent.getStringExtra("record_id");
        // A second start while a transfer is running is ignored without stopSelf, so the running
        // transfer is not torn down; an invalid id with nothing active stops the service.
        if (!RecordingPolicy.validId(id) || !activeId.isEmpty()) {
            if (activeId.isEmpty()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        activeId = id;
        Notification notification = Notices.base(this, "native-transfer",
                        L.t("ارسال ویس فکرهات"), L.t("فایل اصلی روی گوشی نگه داشته می‌شود."), id)
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(102, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(102, notification);
        }
        // 25 × 60,000 ms = 1,500,000 ms, the same span as the wake lock timeout in transfer.
        main.postDelayed(deadline, 25 * 60_000L);
        worker.execute(() -> {
            transferThread = Thread.currentThread();
            transfer(id);
        });
        return START_NOT_STICKY;
    }

    private void transfer(String id) {
        try {
            wake = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "teldelor:native-transfer");
            wake.acquire(25 * 60_000L);
            RecordingTransfer.perform(this, id);
        } catch (Exception error) {
            // Runs of 24 or more token-like characters in the message are replaced with an
            // ellipsis before logging.
            Log.w("TransferService", "transfer failed: " + error.getClass().getSimpleName()
                    + (error instanceof NativeApi.Failure ? " status=" + ((NativeApi.Failure) error).status : "")
                    + " " + String.valueOf(error.getMessage()).replaceAll("[A-Za-z0-9_-]{24,}", "…"));
            // Busy only hands the audio to offline sync; the record gets no error text and no
            // notification.
            if (error instanceof RecordingTransfer.Busy) {
                OfflineSync.audio(this);
            } else {
                if (error instanceof NativeApi.Failure && ((NativeApi.Failure) error).status == 401) {
                    SessionStore.authNeeded(this);
                }
                try {
                    String message = error instanceof SecurityException
                            ? L.t("این ضبط به حساب دیگری تعلق دارد؛ با همان حساب وارد شو.")
                            : NativeApi.message(error);
                    RecordStore.update(this, id, "status", "saved", "error", message);
                } catch (Exception ignored) {
                }
                OfflineSync.audio(this);
                Notices.saved(this, L.t("ویس روی گوشی محفوظ است"),
                        L.t("ارسال یا تبدیل کامل نشد؛ برای بررسی و تلاش دوباره باز کن."), id);
            }
        } finally {
            // Every exit path runs this cleanup, so activeId is emptied and the service stops even
            // when perform throws.
            main.removeCallbacks(deadline);
            NativeApi.cancel(transferThread);
            releaseWake();
            activeId = "";
            QuickWidget.refresh(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Synchronized and nulling the field before release, so the finally block and onDestroy
     * together release the lock at most once; isHeld skips a lock whose timeout already ran out.
     */
    private synchronized void releaseWake() {
        PowerManager.WakeLock lock = wake;
        wake = null;
        if (lock != null && lock.isHeld()) lock.release();
    }

    /**
     * The platform calls this when the foreground service's time limit runs out; it takes the same
     * path as the 25-minute deadline.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        deadline.run();
    }

    @Override public void onDestroy() {
        main.removeCallbacks(deadline);
        NativeApi.cancel(transferThread);
        worker.shutdownNow();
        releaseWake();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
