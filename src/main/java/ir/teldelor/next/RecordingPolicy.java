/*
 * Holds the recording limits and small pure helpers for id validation, upload ownership, language
 * fallback and timer text.
 */
package ir.teldelor.next;

import java.util.Locale;

final class RecordingPolicy {
    static final long MAX_BYTES = 44L * 1024L * 1024L;
    static final int MAX_DURATION_MS = 45 * 60 * 1000;
    static final long MIN_FREE_BYTES = 64L * 1024L * 1024L;
    static final int BIT_RATE = 128_000;
    static final int SAMPLE_RATE = 48_000;
    static final int CHANNELS = 1;

    static boolean validId(String id) {
        // Accepts only the whole string "rec_", 12 or 13 digits, an underscore, then 6 to 24
        // lowercase letters or digits.
        return id != null && id.matches("rec_[0-9]{12,13}_[a-z0-9]{6,24}");
    }

    static boolean canUpload(String owner, String currentUser) {
        return currentUser != null && !currentUser.isEmpty()
                && owner != null && !owner.isEmpty()
                && owner.equals(currentUser);
    }

    static String language(String value) {
        return "en".equals(value) ? "en" : "fa";
    }

    static String timer(long milliseconds) {
        // Negative input becomes zero, and hours do not wrap. For example, 3725000 ms gives 3725
        // s, which formats as "01:02:05".
        long total = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d",
                total / 3600, total / 60 % 60, total % 60);
    }
}
