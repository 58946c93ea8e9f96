/*
 * Runs a foreground microphone capture that each incoming intent either starts or acts on (pause
 * toggle, stop, discard). A start writes a JSON record through RecordStore and opens a
 * MediaRecorder, trying sources and sample rates in turn. It then runs an 80 ms main-thread tick
 * that updates the static fields other components read, saves the duration, refreshes the
 * notification and widgets, and enforces the duration and storage limits. Once a recorder is
 * running, every end goes through finishCapture: it stops and releases the recorder, checks the
 * file's real duration and writes the final status. It then hands the file to transfer or to the
 * widget turn, and stops the service.
 */
package ir.teldelor.next;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class RecordingService extends Service {
    /**
     * Stays empty until the recorder has actually started. It is cleared on finish and on a failed
     * start, and a start request is ignored while it is non-empty.
     */
    static volatile String activeId = "";
    static volatile String activePurpose = "";
    static volatile boolean paused;
    static volatile boolean silenced;
    /**
     * True only while startCapture runs; the failure path resets it as well.
     */
    static volatile boolean captureStarting;
    /**
     * Last getMaxAmplitude reading, forced to 0 while paused.
     */
    static volatile int amplitude;
    /**
     * Recorded time with pauses removed, recomputed on each tick and again in finishCapture.
     */
    static volatile long elapsedMs;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private PowerManager.WakeLock wake;
    private AudioManager.AudioRecordingCallback audioCallback;
    /**
     * widgetTurn is empty unless the start intent carried one. When set, the outcome goes to
     * HatiStore instead of the saved notice.
     */
    private String id = "", widgetTurn = "";
    /**
     * ending blocks a second finish and stops the tick and pause toggling. hadInterruption stays
     * true once any tick sees the mic silenced.
     */
    private boolean autoTransfer, hadInterruption, ending;
    /**
     * All are elapsedRealtime values. pausedTotal sums closed pauses and pauseAt marks the open
     * one. Example: started at 1000, paused at 4000 and resumed at 6000 gives pausedTotal 2000, so
     * at 9000 elapsedMs is 9000 - 1000 - 2000 = 6000.
     */
    private long started, pausedTotal, pauseAt, lastPersist, lastWidget;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recorder == null || ending) return;
            // While paused, pauseAt stands in for now, so the time stays frozen.
            elapsedMs = (paused ? pauseAt : SystemClock.elapsedRealtime()) - started - pausedTotal;
            if (silenced) hadInterruption = true;
            try { amplitude = paused ? 0 : recorder.getMaxAmplitude(); } catch (Exception ignored) {}
            long now = SystemClock.elapsedRealtime();
            // Measured from started, so paused time counts toward this limit even though elapsedMs
            // excludes it.
            if (now - started >= RecordingPolicy.MAX_DURATION_MS) {
                finishCapture(L.t("این نوبت ضبط به سقف ۴۵ دقیقه رسید؛ فایل نگه داشته شد."));
                return;
            }
            // Record updates, the notification refresh and the free-space check run only every 5
            // s, not on each 80 ms tick.
            if (now - lastPersist > 5000L) {
                lastPersist = now;
                try { RecordStore.update(RecordingService.this, id, "duration_ms", String.valueOf(elapsedMs)); } catch (Exception ignored) {}
                getSystemService(NotificationManager.class).notify(101, notification(
                    L.t(silenced ? "میکروفون در اختیار برنامهٔ دیگر است" : paused ? "مکث – برای ادامه «ادامه» را بزن" : "برای پایان، «پایان و ذخیره» را بزن")));
                // 4194304 bytes is 4 MiB; below that the capture ends and the file is kept.
                if (RecordStore.dir(RecordingService.this).getUsableSpace() < 4194304L) {
                    finishCapture(L.t("فضای گوشی کم شد؛ ضبط فعلی نگه داشته شد."));
                    return;
                }
            }
            // The widget meter and wave are fed at most once per 80 ms.
            if (now - lastWidget >= 80L) {
                lastWidget = now;
                WidgetVoiceMeter.advance(amplitude, paused || silenced);
                NativeWidgets.refreshWave(RecordingService.this);
                // The quick widget's digest keeps its redraws to the elapsed second and meter.
                QuickWidget.refresh(RecordingService.this);
            }
            // The tick reschedules itself. removeCallbacks in finishCapture and release is what
            // ends the loop.
            handler.postDelayed(this, 80L);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to act on, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        // Stop, pause and discard come from the notification actions and act on the running
        // capture. With no recorder, finishCapture only stops the service.
        if ("stop".equals(action)) { finishCapture(""); return START_NOT_STICKY; }
        if ("pause".equals(action)) { togglePause(); return START_NOT_STICKY; }
        // Discard keeps the audio file but marks the record. autoTransfer is cleared so nothing is
        // sent, and finishCapture later reads the flag to close a widget turn.
        if ("discard".equals(action)) {
            autoTransfer = false;
            try { RecordStore.update(this, id, "discarded", "true"); } catch (Exception ignored) {}
            finishCapture(L.t("ضبط کنار گذاشته شد؛ نسخهٔ گوشی قابل بازیابی است."));
            return START_NOT_STICKY;
        }
        if (!activeId.isEmpty()) return START_NOT_STICKY;
        try { captureStarting = true; startCapture(intent); captureStarting = false; }
        catch (Exception error) {
            // Marks the record for recovery with a message so a failed start is still visible.
            if (!id.isEmpty()) { try { RecordStore.update(this, id, "status", "recovery", "error", L.t("میکروفون آماده نشد؛ مجوز یا برنامه‌های دیگر را بررسی کن.")); } catch (Exception ignored) {} }
            release(); captureStarting = false; activeId = ""; activePurpose = "";
            if (!widgetTurn.isEmpty()) HatiStore.error(this, widgetTurn, L.t("میکروفون آماده نشد؛ مجوز یا برنامه‌های دیگر را بررسی کن."));
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startCapture(Intent intent) throws Exception {
        widgetTurn = intent.getStringExtra("widget_turn");
        if (widgetTurn == null) widgetTurn = "";
        String purpose = intent.getStringExtra("purpose");
        String language = intent.getStringExtra("language");
        autoTransfer = intent.getBooleanExtra("auto_transfer", false);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Microphone permission required");
        if (RecordStore.dir(this).getUsableSpace() < RecordingPolicy.MIN_FREE_BYTES) throw new IOException("Low storage");
        // Example id: rec_ followed by the epoch millis, an underscore and the first 12 hex digits
        // of a random UUID with dashes removed.
        id = "rec_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Any purpose outside the three known ones, including null, is stored as note.
        if (!"chat".equals(purpose) && !"widget-chat".equals(purpose) && !"composer".equals(purpose)) purpose = "note";
        JSONObject record = new JSONObject()
            .put("id", id).put("owner", SessionStore.id(this)).put("purpose", purpose)
            .put("source", "widget".equals(intent.getStringExtra("source")) ? "widget" : "app")
            .put("auto_transfer", autoTransfer).put("language", RecordingPolicy.language(language))
            .put("speech_language", RecordingTransfer.explicitSpeech(intent.getStringExtra("speech_language")))
            .put("title", L.t("ضبط مستقیم گوشی"))
            .put("created_at", System.currentTimeMillis()).put("captured_at", Instant.now().toString())
            .put("status", "preparing").put("duration_ms", 0);
        record.put("widget_turn", widgetTurn);
        // The record is saved as preparing before the mic opens, so a failed start still leaves an
        // entry to mark for recovery.
        RecordStore.save(this, record);
        if (!widgetTurn.isEmpty()) HatiStore.patch(this, widgetTurn, "recording_id", id);
        WidgetState.rememberRecording(this, id);
        // On API 30 and up the microphone foreground-service type is passed. The service must be
        // in the foreground before recording begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(101, notification(L.t("آماده‌کردن میکروفون")), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(101, notification(L.t("آماده‌کردن میکروفون")));
        AudioManager audio = getSystemService(AudioManager.class);
        // The unprocessed source is used only when the device reports support for it; otherwise
        // the voice recognition source is used.
        int source = "true".equals(audio.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)) ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        Exception lastError = null;
        int sampleRate = RecordingPolicy.SAMPLE_RATE;
        // Try the preferred source, then the plain mic, each at 48 kHz and then 44.1 kHz.
        for (int sourceCandidate : new int[]{source, MediaRecorder.AudioSource.MIC}) {
            for (int rateCandidate : new int[]{RecordingPolicy.SAMPLE_RATE, 44100}) {
                // Each attempt uses a new recorder, because a failed one is released in the catch.
                MediaRecorder candidate = new MediaRecorder();
                try {
                    candidate.setAudioSource(sourceCandidate);
                    candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    candidate.setAudioSamplingRate(rateCandidate);
                    candidate.setAudioChannels(RecordingPolicy.CHANNELS);
                    candidate.setAudioEncodingBitRate(RecordingPolicy.BIT_RATE);
                    candidate.setOutputFile(RecordStore.audio(this, id).getAbsolutePath());
                    candidate.setMaxDuration(RecordingPolicy.MAX_DURATION_MS);
                    candidate.setMaxFileSize(RecordingPolicy.MAX_BYTES);
                    candidate.setOnInfoListener((mr, what, extra) -> {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                            finishCapture(L.t("به سقف این ضبط رسیدیم؛ فایل ذخیره شد. برای ادامه، ضبط تازه بگیر."));
                    });
                    candidate.setOnErrorListener((mr, what, extra) -> finishCapture(L.t("ضبط به‌دلیل خطای میکروفون متوقف شد؛ فایل نگه داشته شد.")));
                    // The first combination that prepares and starts wins. break leaves the rate
                    // loop, and the check below leaves the source loop.
                    candidate.prepare(); candidate.start(); recorder = candidate; source = sourceCandidate; sampleRate = rateCandidate; break;
                } catch (Exception error) { lastError = error; candidate.release(); }
            }
            if (recorder != null) break;
        }
        // When every combination failed, the last error is rethrown so onStartCommand's failure
        // path runs.
        if (recorder == null) throw lastError == null ? new IOException("Microphone unavailable") : lastError;
        // The clock starts only after start succeeded, so time spent trying combinations is not
        // counted.
        started = SystemClock.elapsedRealtime(); pausedTotal = 0; pauseAt = 0; paused = false; elapsedMs = 0; ending = false; WidgetVoiceMeter.reset();
        activeId = id; activePurpose = purpose;
        if (!widgetTurn.isEmpty()) HatiStore.patch(this, widgetTurn, "mic_started_at", System.currentTimeMillis());
        // The record is updated with the source and rate that actually worked, not the preferred
        // ones.
        record.put("status", "recording").put("sample_rate", sampleRate).put("bit_rate", RecordingPolicy.BIT_RATE).put("audio_source", source);
        RecordStore.save(this, record);
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "teldelor:native-capture");
        // 2760000 ms is 46 minutes; the timeout releases the lock even if release never runs.
        wake.acquire(2760000L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioCallback = new AudioManager.AudioRecordingCallback() {
                @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    for (AudioRecordingConfiguration config : configs)
                        if (config.getClientAudioSessionId() == recorderSession()) {
                            boolean changed = silenced != config.isClientSilenced();
                            silenced = config.isClientSilenced();
                            if (changed) NativeWidgets.refreshAll(RecordingService.this);
                        }
                }
            };
            audio.registerAudioRecordingCallback(audioCallback, handler);
        }
        NativeWidgets.refreshAll(this);
        handler.post(tick);
    }

    /**
     * Returns -1 below API 29 or when no active configuration exists, which matches no client
     * session.
     */
    private int recorderSession() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || recorder == null) return -1;
        AudioRecordingConfiguration c = recorder.getActiveRecordingConfiguration();
        return c == null ? -1 : c.getClientAudioSessionId();
    }

    private Notification notification(String text) {
        // Request codes 101 to 103 keep the three action PendingIntents distinct so they do not
        // replace each other.
        PendingIntent pause = PendingIntent.getService(this, 101, new Intent(this, RecordingService.class).setAction("pause"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 102, new Intent(this, RecordingService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent discard = PendingIntent.getService(this, 103, new Intent(this, RecordingService.class).setAction("discard"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notices.channels(this);
        // The chronometer runs only while audio is actually being captured.
        boolean live = recorder != null && !paused && !ending && started > 0;
        // setWhen is back-dated by elapsedMs so the chronometer starts at the recorded time.
        // Example: 90000 ms recorded shows 1:30.
        Notification.Builder builder = new Notification.Builder(this, "native-recording-live")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(L.t(paused ? "ضبط مکث شده" : "در حال ضبط فکرهات"))
            .setContentText(text).setContentIntent(Notices.open(this, id))
            .setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(true).setCategory(Notification.CATEGORY_STOPWATCH)
            .setShowWhen(live).setUsesChronometer(live).setWhen(System.currentTimeMillis() - Math.max(0, elapsedMs))
            .setColor(0xFFFF5A1F).setColorized(false)
            .addAction(new Notification.Action.Builder(null, L.t(paused ? "ادامه" : "مکث"), pause).build())
            .addAction(new Notification.Action.Builder(null, L.t("پایان و ذخیره"), stop).build())
            .addAction(new Notification.Action.Builder(null, L.t("لغو"), discard).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    private void togglePause() {
        if (recorder == null || ending) return;
        // If pause or resume throws, the capture is ended and the file kept.
        try {
            // Resuming adds the closed pause to pausedTotal before clearing paused, so elapsed
            // time skips it.
            if (paused) { recorder.resume(); pausedTotal += SystemClock.elapsedRealtime() - pauseAt; paused = false; }
            else { recorder.pause(); pauseAt = SystemClock.elapsedRealtime(); paused = true; }
            RecordStore.update(this, id, "status", paused ? "paused" : "recording");
            NativeWidgets.refreshAll(this);
            getSystemService(NotificationManager.class).notify(101, notification(paused ? L.t("متوقف در ") + RecordingPolicy.timer(elapsedMs) : L.t("برای پایان، «پایان و ذخیره» را بزن")));
        } catch (Exception error) { finishCapture(L.t("ضبط متوقف شد؛ فایل موجود نگه داشته شد.")); }
    }

    private void finishCapture(String problem) {
        // Repeated calls, or calls with no recorder, only stop the service.
        if (ending || recorder == null) { stopSelf(); return; }
        ending = true; handler.removeCallbacks(tick);
        elapsedMs = (paused ? pauseAt : SystemClock.elapsedRealtime()) - started - pausedTotal;
        boolean finalized = false;
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. finalized
        // then stays false unless the metadata check below succeeds.
        try { recorder.stop(); finalized = true; } catch (RuntimeException ignored) {}
        release();
        try {
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            try {
                meta.setDataSource(RecordStore.audio(this, id).getAbsolutePath());
                String value = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A readable container duration of at least 500 ms replaces the clock value and
                // counts the file as finalized, even when stop failed.
                if (value != null && Long.parseLong(value) >= 500L) { elapsedMs = Long.parseLong(value); finalized = true; }
            } finally { meta.release(); }
        } catch (Exception ignored) {}
        String finalProblem = problem;
        if (hadInterruption) finalProblem += (finalProblem.isEmpty() ? "" : "\n") + L.t("میکروفون در بخشی از ضبط در اختیار برنامهٔ دیگری بود؛ فایل را پیش از استفاده گوش کن.");
        try {
            JSONObject record = RecordStore.get(this, id);
            record.put("mic_interrupted", hadInterruption).put("duration_ms", Math.max(0, elapsedMs)).put("bytes", RecordStore.audio(this, id).length())
                .put("status", finalized && elapsedMs >= 500L ? "saved" : "recovery").put("error", finalProblem);
            RecordStore.save(this, record);
        } catch (Exception ignored) {}
        activeId = ""; activePurpose = ""; paused = false; silenced = false; amplitude = 0; WidgetVoiceMeter.reset();
        // Auto transfer also needs a non-empty session id. onDestroy and discard clear
        // autoTransfer first.
        if (autoTransfer && finalized && elapsedMs >= 500L && !SessionStore.id(this).isEmpty()) {
            // If the transfer service cannot start, the file stays saved and the record gets an
            // error message instead.
            try { startForegroundService(new Intent(this, TransferService.class).putExtra("record_id", id)); }
            catch (RuntimeException error) { try { RecordStore.update(this, id, "error", L.t("فایل ذخیره شد؛ برای ارسال دوباره بزن.")); } catch (Exception ignored) {} }
        }
        if (!widgetTurn.isEmpty()) {
            try {
                // A widget turn ends one of three ways: discarded closes it with a reply. A clean,
                // finalized, uninterrupted file queues it and starts HatiService. Anything else
                // sends it to review.
                boolean discarded = "true".equals(RecordStore.get(this, id).optString("discarded"));
                if (discarded) HatiStore.patch(this, widgetTurn, "status", "done", "reply", L.t("ضبط لغو شد؛ چیزی ارسال نشد."), "error", "");
                else if (finalized && elapsedMs >= 500L && !hadInterruption && finalProblem.isEmpty()) {
                    HatiStore.patch(this, widgetTurn, "status", "queued", "submitted_at", System.currentTimeMillis(), "error", "");
                    HatiService.start(this);
                } else HatiStore.patch(this, widgetTurn, "status", "review", "error", L.t("ضبط نیاز به بررسی دارد؛ ویس محفوظ است. درخواست را دوباره بگو یا چت را باز کن."));
            } catch (Exception ignored) {}
        }
        OfflineSync.audio(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The saved notice appears only for captures without a widget turn, since those report
        // through the turn.
        if (widgetTurn.isEmpty()) Notices.saved(this, L.t(finalized ? "ویس روی گوشی ذخیره شد" : "فایل ضبط نگه داشته شد"),
            finalProblem.isEmpty() ? L.t("برای گوش‌دادن و تبدیل به متن باز کن.") : finalProblem, id);
        NativeWidgets.refreshAll(this); stopSelf();
    }

    private void release() {
        handler.removeCallbacks(tick);
        // The callback is unregistered before the recorder is released, so no config event looks
        // up a released recorder.
        if (audioCallback != null) { getSystemService(AudioManager.class).unregisterAudioRecordingCallback(audioCallback); audioCallback = null; }
        if (recorder != null) { recorder.release(); recorder = null; }
        // The wake lock may already have timed out, so it is released only if still held.
        if (wake != null && wake.isHeld()) wake.release(); wake = null;
    }
    @Override public void onDestroy() {
        // If the service is destroyed mid-capture, the file is still finalized, but autoTransfer
        // is cleared so nothing is sent.
        if (recorder != null) { autoTransfer = false; finishCapture(L.t("ضبط متوقف و روی گوشی نگه داشته شد.")); }
        else release();
        super.onDestroy();
    }
}
