/*
 * Translates user-facing Persian strings into English by exact-match lookup whenever the English
 * setting is on. A static initializer fills one map from a flat array of alternating Persian and
 * English entries. load reads the stored language from the widget preferences, and set changes it
 * directly; both write the same volatile flag. t returns the English entry for a Persian key, and
 * falls back to the Persian input when the flag is off or no entry matches. direction switches the
 * listed RemoteViews children to left-to-right layout, but only in English mode. The flag starts
 * false, so everything stays Persian until load or set turns English on.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/** Provides Persian text and, when selected, English equivalents. */
final class L {
    /**
     * Keys are the exact Persian fragments that callers pass, including leading or trailing spaces
     * and punctuation. For example, " کار" with its leading space maps to " tasks", while "کار"
     * without the space has no entry and comes back unchanged from t. The map is written only
     * during class initialization and only read after that. Class initialization publishes it to
     * every thread, so the reads need no locking.
     */
    private static final Map<String, String> EN = new HashMap<>();
    static {
        // Even indexes hold Persian keys and each following odd index holds the English text. The
        // array length must stay even, or the loop below reads past the end during class
        // initialization and the class becomes unusable. If a Persian key is listed twice, the
        // later pair wins, because put replaces the earlier value. Entries that are separate
        // sentence fragments are joined by callers, so a fragment and its translation must keep
        // matching spacing.
        String[] pairs = new String[]{
            "اعلان آزمایشی فکرهات", "Teldelor test notification",
            "یادآورها روی همین گوشی همین‌طور نشان داده می‌شوند.", "Your reminders will appear on this phone like this.",
            "«", "\"", "تمام روز", "All day", " کار دیگر", " more",
            " کار از روزهای قبل منتظر تصمیم توست", " tasks from earlier days are waiting for you",
            "مرور صبح با هاتی", "Morning review with HATI", "امروزت: ", "Your day: ", " کار", " tasks",
            "» انجام شد؟", "\" done?", "اگه انجام شد، «انجام شد» رو بزن؛ اگه نه، با هاتی جابه‌جاش کن.", "If it's done, tap \"Done\"; if not, move it with HATI.",
            "انجام شد", "Done", "۱۰ دقیقهٔ دیگه", "In 10 min", "دوباره یادم بنداز", "Remind me again",
            "جابه‌جا با هاتی", "Move with HATI", "این ویس برای روز دیگری است؛ تاریخ و درخواست را دوباره بگو تا اشتباه ثبت نشود.",
            "This voice note is from another day. Say the date and request again so nothing is saved wrongly.", "گفتگو یا پیشنهاد تغییر کرده؛ برای انتخاب پیشنهاد درست، چت هاتی را باز کن.",
            "The chat or suggestion changed. Open HATI to pick the right one.", "گفتگو تغییر کرده. متن ویس محفوظ است؛ می‌توانی در چت بررسی و ارسالش کنی.",
            "The conversation changed. Your voice transcript is saved. Review and send it in chat.", "گفتگوی قبلی حذف شده؛ برای ادامه چت هاتی را باز کن.",
            "The previous conversation was deleted. Open HATI to continue.", "پاسخ با تغییر گفتگو متوقف شد؛ گفتگو را باز کن.",
            "The reply stopped when the conversation changed. Open the chat.", "باز کردن هاتی", "Open HATI",
            "توی این ضبط گفتاری شنیده نشد. دوباره ضبط کن.", "No speech was detected in this recording. Try recording again.",
            "پاسخ هاتی کامل نشد؛ درخواست محفوظ است.", "HATI's reply didn't finish. Your request is saved.",
            "سرویس هوش مصنوعی شلوغ است؛ خودکار دوباره امتحان می‌کنم.", "The AI service is busy. I'll retry automatically.",
            "پاسخ هاتی طول کشید؛ پیگیری ادامه دارد.", "HATI is taking a while. Still checking.",
            "منتظر اتصال؛ درخواستت محفوظ است.", "Waiting for a connection. Your request is saved.",
            "\nادامه در فکرهات…", "\nContinue in Teldelor…",
            "پاسخ قبلاً کامل شده؛ نتیجه را در گفتگو ببین.", "The reply already finished. See it in the chat.",
            "پاسخ متوقف شد. تغییرهای قبلی، اگر انجام شده باشند، در گفتگو قابل بررسی‌اند.", "Reply stopped. Any changes already made can be reviewed in the chat.",
            "توقف هنوز تأیید نشده؛ با اتصال دوباره پیگیری می‌کنم.", "Stop not confirmed yet. I'll check again when connected.",
            "تغییر برگردانده شد.", "Change undone.",
            "ثبت تأیید شد", "Saved", "؛ ", "; ", "هاتی", "HATI", "پاسخ", "Reply",
            "به هاتی بگو…", "Tell HATI…", "در حال پیگیری درخواستت…", "Working on your request…",
            "ضبط قطع شده؛ فایل محفوظ است. درخواست را دوباره بگو یا چت را باز کن.", "Recording was cut off. The file is saved. Say it again or open the chat.",
            "در حال اتصال به سرویس…", "Connecting…",
            "در حال ارسال ویس… ", "Sending voice… ",
            "٪", "%",
            "دارم گوش می‌دم…", "Listening…",
            "دارم صدات رو به متن تبدیل می‌کنم…", "Turning your voice into text…",
            "دارم توقف پاسخ را تأیید می‌کنم…", "Confirming the stop…",
            "هاتی داره درخواستت رو بررسی می‌کنه…", "HATI is looking at your request…",
            "در صف ارسال؛ ویس روی گوشی محفوظ است.", "Waiting to send. The voice note is saved on the phone.",
            "دارم نتیجهٔ ثبت رو بررسی می‌کنم…", "Checking that it was saved…",
            "دارم نتیجهٔ برگشت رو بررسی می‌کنم…", "Checking the undo…",
            "برای ادامه دوباره بزن.", "Tap again to continue.",
            "گفتگوی قبلی حذف شده؛ درخواست را دوباره بگو.", "That chat was deleted. Say your request again.",
            "سقف مصرف سرویس هوش مصنوعی پر شده؛ متن ویس محفوظ است و بعداً می‌توانی دوباره بفرستی.", "The AI usage limit is reached. Your text is saved; you can send it again later.",
            "سرویس هوش مصنوعی الان شلوغ است؛ چند دقیقه بعد «پیگیری درخواست» را بزن.", "The AI service is busy. Tap \"Check request\" in a few minutes.",
            "پاسخ هاتی کامل نشد؛ برای تلاش دوباره یا توقف، چت را باز کن.", "HATI's reply didn't finish. Open the chat to retry or stop.",
            "زبان ویس مشخص نشد؛ فارسی یا انگلیسی را انتخاب کن.", "Couldn't tell the language. Choose Persian or English.",
            "برای ارسال دوباره وارد حساب شو؛ ویس محفوظ است.", "Sign in to send again. The voice note is saved.",
            "ظرفیت سرویس فعلاً پر است؛ ویس محفوظ است.", "The service is at capacity. The voice note is saved.",
            "سرویس پردازش پاسخ نداد؛ ویس محفوظ است و دوباره بررسی می‌شود.", "Processing didn't respond. The voice note is saved and will be retried.",
            "ارتباط کامل نشد؛ ویس محفوظ است و دوباره تلاش می‌شود.", "Connection failed. The voice note is saved and will be retried.",
            "این درخواست قبلاً متوقف شد.", "This request was already stopped.",
            "این درخواست قدیمی بسته شد؛ اگه هنوز لازمه، دوباره بگو.", "This old request was closed. Say it again if you still need it.",
            "درخواست هنوز کامل نشده؛ برای پیگیری دوباره بزن.", "Not finished yet. Tap again to check.",
            "ارتباط هنوز برقرار نشده؛ ویس محفوظ است. برای پیگیری دوباره بزن.", "Still not connected. The voice note is saved. Tap again to check.",
            "، ", ", ",
            " از ", " of ",
            "؛ بازگشت به فهرست کارها", "; back to tasks",
            "موضوع‌های قبلی", "Previous topics",
            "موضوع‌های بعدی", "Next topics",
            "؛ صفحهٔ ", "; page ",
            "؛ بازکردن نتیجه و پیگیری", "; open notes and follow-up",
            "مطرح شد", "Covered",
            "پیگیری", "Follow up",
            "لازم نیست", "Not needed",
            "باز", "Open",
            "برداشتن تیک: ", "Untick: ",
            "صحبت شد: ", "Covered: ",
            "پاسخ قابل‌خواندن از سرور نرسید.", "The server's reply couldn't be read.",
            "درخواست کامل نشد.", "The request didn't finish.",
            "فایل از حد مجاز ارسال بزرگ‌تر است؛ نسخهٔ گوشی محفوظ است.", "The file is over the upload limit. The phone copy is saved.",
            "دوباره وارد حساب شو؛ فایل روی گوشی محفوظ است.", "Sign in again. The file is saved on the phone.",
            "سرویس تبدیل صدا موقتاً در دسترس نیست؛ فایل روی گوشی محفوظ است. کمی بعد دوباره بزن.", "The speech service is temporarily unavailable. The file is saved on the phone; try again a little later.",
            "صدایی شنیده نشد؛ این ضبط را حذف کن و دوباره بگو.", "No speech was heard. Delete this recording and say it again.",
            "ظرفیت یا سهمیهٔ سرویس فعلاً پر است؛ فایل روی گوشی محفوظ است.", "The service is at capacity or quota. The file is saved on the phone.",
            "حجم فایل برای سرور زیاد است؛ فایل روی گوشی محفوظ است.", "The file is too large for the server. It's saved on the phone.",
            "ارسال یا تبدیل کامل نشد. اتصال را بررسی کن و دوباره بزن؛ فایل روی گوشی محفوظ است.", "Upload or transcription didn't finish. Check your connection and try again; the file is saved on the phone.",
            "ورود گوگل در جریان است؛ همان پنجره را کامل کن.", "Google sign-in is in progress. Finish it in that window.",
            "در حال ضبط؛ ", "Recording; ",
            "توقف و ارسال – ", "Stop and send – ",
            "آماده‌کردن میکروفون…", "Getting the mic ready…",
            "پیگیری درخواست", "Check request",
            "ثبت تأیید شد – برگردان", "Saved – undo",
            "ثبت پیشنهاد", "Save suggestion",
            "به هاتی بنویس…", "Write to HATI…",
            "ضبط دیگری در جریان است؛ ابتدا ضبط فعلی را تمام کن.", "Another recording is running. Finish it first.",
            "برای شروع، وارد فکرهات شو.", "Sign in to Teldelor to start.",
            "نوشتن به هاتی", "Write to HATI",
            "توقف و ارسال به هاتی", "Stop and send to HATI",
            "توقف پاسخ هاتی", "Stop HATI's reply",
            "پیگیری درخواست هاتی", "Check HATI request",
            "ضبط پیام برای هاتی", "Record a message for HATI",
            "تأیید و ثبت همین پیشنهاد", "Approve and save this suggestion",
            "برگردان تغییر تأییدشده", "Undo the saved change",
            "شروع ضبط صدا", "Start recording",
            "میکروفون در اختیار برنامهٔ دیگر", "Mic in use by another app",
            "ضبط مکث شده", "Recording paused",
            "ضبط در جریان است", "Recording",
            "ادامهٔ ضبط", "Resume recording",
            "مکث ضبط", "Pause recording",
            "یادآورهای گوشی", "Phone reminders",
            "ضبط صدا", "Voice recording",
            "ارسال ویس", "Sending voice notes",
            "ویس‌های ذخیره‌شده", "Saved voice notes",
            "ارسال کامل نشد؛ فایل گوشی محفوظ است و همگام‌سازی دوباره تلاش می‌کند.", "Upload didn't finish. The phone file is saved and sync will retry.",
            "همگام‌سازی کامل نشد؛ تغییرات روی گوشی محفوظ‌اند و دوباره تلاش می‌شود.", "Sync didn't finish. Changes are saved on the phone and will be retried.",
            "فضای کافی برای دریافت فایل نیست.", "Not enough space to download the file.",
            "فکرهات", "Teldelor",
            "اتصال تقویم کامل نشد؛ یادآورها و داده‌های گوشی محفوظ‌اند.", "Calendar connection failed. Reminders and phone data are safe.",
            "فایل برای دریافت یک‌جا بزرگ است.", "The file is too large to download at once.",
            "فضای کافی برای ذخیرهٔ فایل نیست.", "Not enough space to save the file.",
            "ویس روی گوشی محفوظ است", "Voice note saved on the phone",
            "برای دیدن فایل و متن بزن.", "Tap to see the file and text.",
            "یادآوری", "Reminder",
            "موضوع‌ها: ", "Topics: ",
            "جلسه چطور پیش رفت؟", "How did the meeting go?",
            "این موضوع‌ها هنوز تیک نخورده‌اند؛ فرصت شد مطرح‌شان کنی؟\n", "These topics aren't ticked yet. Did you get to them?\n",
            "فایل گوشی محفوظ است؛ عملیات کامل نشد.", "The phone file is safe; the action didn't finish.",
            "ابتدا وارد حسابت شو؛ ضبطی شروع نشده.", "Sign in first. Nothing is recording.",
            "دسترسی میکروفون داده نشد؛ ضبط شروع نشده.", "Microphone access wasn't given. Nothing is recording.",
            "میکروفون آماده نشد؛ دسترسی را بررسی کن.", "The mic didn't start. Check the permission.",
            "ذخیرهٔ فایل کامل نشد؛ اصل اطلاعات محفوظ است.", "Saving the file didn't finish. Your data is safe.",
            "فضای ذخیره‌سازی آماده نیست.", "Storage isn't ready.",
            "این فایل در حال استفاده است.", "This file is in use.",
            "ضبط کنار گذاشته شد؛ نسخهٔ گوشی قابل بازیابی است.", "Recording set aside. The phone copy can be recovered.",
            "میکروفون آماده نشد؛ مجوز یا برنامه‌های دیگر را بررسی کن.", "The mic didn't start. Check the permission or other apps.",
            "ضبط مستقیم گوشی", "Phone recording",
            "آماده‌کردن میکروفون", "Getting the mic ready",
            "به سقف این ضبط رسیدیم؛ فایل ذخیره شد. برای ادامه، ضبط تازه بگیر.", "This recording hit its limit and was saved. Start a new one to continue.",
            "ضبط به‌دلیل خطای میکروفون متوقف شد؛ فایل نگه داشته شد.", "Recording stopped because of a mic error. The file was kept.",
            "ضبط مستقیم فکرهات", "Teldelor recording",
            "ادامه", "Resume",
            "مکث", "Pause",
            "پایان و نگه‌داری", "Finish and keep",
            "این نوبت ضبط به سقف ۴۵ دقیقه رسید؛ فایل نگه داشته شد.", "This recording reached 45 minutes. The file was kept.",
            "میکروفون در اختیار برنامهٔ دیگر – ", "Mic in use by another app – ",
            "مکث – ", "Paused – ",
            "در حال ضبط – ", "Recording – ",
            "فضای گوشی کم شد؛ ضبط فعلی نگه داشته شد.", "The phone is low on space. This recording was kept.",
            "در حال ضبط", "Recording",
            "ضبط متوقف شد؛ فایل موجود نگه داشته شد.", "Recording stopped. The file was kept.",
            "میکروفون در بخشی از ضبط در اختیار برنامهٔ دیگری بود؛ فایل را پیش از استفاده گوش کن.", "Another app used the mic during part of this recording. Listen before using it.",
            "فایل ذخیره شد؛ برای ارسال دوباره بزن.", "File saved. Tap to send again.",
            "ضبط لغو شد؛ چیزی ارسال نشد.", "Recording cancelled. Nothing was sent.",
            "ضبط نیاز به بررسی دارد؛ ویس محفوظ است. درخواست را دوباره بگو یا چت را باز کن.", "The recording needs a look. It's saved. Say it again or open the chat.",
            "ویس روی گوشی ذخیره شد", "Voice note saved on the phone",
            "فایل ضبط نگه داشته شد", "Recording kept",
            "برای گوش‌دادن و تبدیل به متن باز کن.", "Open to listen and transcribe.",
            "ضبط متوقف و روی گوشی نگه داشته شد.", "Recording stopped and kept on the phone.",
            "ویس آماده است", "Voice note ready",
            "متن را قبل از استفاده بررسی کن؛ فایل گوشی هم نگه داشته شد.", "Check the text before using it; the phone file is kept too.",
            "امروز، ", "Today, ",
            " انجام شده", " done",
            "کارهات: ", "Your tasks: ",
            "نمایش ", "Show ",
            " موضوع", " topics",
            "بازگرداندن به کارهای انجام‌نشده: ", "Mark not done: ",
            "علامت انجام‌شده: ", "Mark done: ",
            "فکرهات را باز کن", "Open Teldelor",
            "برای امروز کاری باقی نمانده.", "Nothing left for today.",
            "کار پیش‌رویی نداری.", "Nothing coming up.",
            "کار عقب‌افتاده‌ای نداری.", "Nothing overdue.",
            "هنوز کاری تکمیل نشده.", "Nothing completed yet.",
            "؛ نمایش همهٔ کارها", "; show all tasks",
            "ارسال طول کشید؛ فایل روی گوشی محفوظ است. دوباره تلاش کن.", "Upload is taking too long. The file is saved on the phone. Try again.",
            "ارسال ویس فکرهات", "Sending Teldelor voice note",
            "فایل اصلی روی گوشی نگه داشته می‌شود.", "The original file stays on the phone.",
            "این ضبط به حساب دیگری تعلق دارد؛ با همان حساب وارد شو.", "This recording belongs to another account. Sign in with that account.",
            "ارسال یا تبدیل کامل نشد؛ برای بررسی و تلاش دوباره باز کن.", "Upload or transcription didn't finish. Open to check and retry.",
            "برای شروع ضبط، هاتی را یک‌بار باز کن.", "Open HATI once to start recording.",
            "همین پیشنهاد را ثبت کن", "Save this suggestion",
            "درخواست کامل نشد؛ برای ادامه چت هاتی را باز کن.", "The request didn't finish. Open HATI to continue.",
            "امروز", "Today",
            "پیش رو", "Upcoming",
            "عقب‌افتاده", "Overdue",
            "تکمیل‌شده", "Completed",
            "بدون تاریخ", "No date",
            "فردا", "Tomorrow",
            "کارهات", "Tasks",
            "امروز – ", "Today – "
        };
        // The index advances by two so each step stores one pair. For example, index 0 stores
        // pairs[0] mapped to pairs[1], and index 2 stores pairs[2] mapped to pairs[3].
        for (int index = 0; index < pairs.length; index += 2) EN.put(pairs[index], pairs[index + 1]);
    }

    /**
     * The field is volatile, so a language chosen on one thread by load or set is seen by t and
     * direction on other threads without extra synchronization. Its default value, false, means
     * Persian.
     */
    private static volatile boolean english;

    /**
     * Sets the in-memory language from the stored preference. It should run before any text is
     * built, because t and direction only check the flag at call time and do not load it
     * themselves.
     */
    static void load(Context context) {
        // Any exception while reading preferences is swallowed, and the flag keeps whatever value
        // it already had. A failed read therefore never stops the caller, and at worst the text
        // stays in the previous language.
        try {
            // The preferences come from WidgetState.preferences, so this reads the same store that
            // the widget state uses.
            SharedPreferences preferences = WidgetState.preferences(context);
            // A missing "language" entry falls back to "fa", which means Persian. Only the exact,
            // case-sensitive value "en" turns English on. Values such as "EN" or "en-US" leave it
            // off, and a stored null also leaves it off, because "en".equals(null) is false.
            english = "en".equals(preferences.getString("language", "fa"));
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same exact-match rule as load, so a null code or any value other than "en" selects
     * Persian. The change lives only in memory. A later load replaces it with whatever is stored
     * in preferences.
     */
    static void set(String code) { english = "en".equals(code); }

    /**
     * Returns the current flag, so callers can choose English-only formatting beyond the
     * translated strings.
     */
    static boolean en() { return english; }

    /**
     * Takes view ids from the RemoteViews being built. An empty id list changes nothing.
     */
    static void direction(RemoteViews views, int... ids) {
        // In Persian mode the views are left untouched, and the layout's own direction applies.
        // Nothing here ever sets right-to-left. After switching back to Persian, views that were
        // already set to left-to-right depend on being rebuilt from the layout.
        if (!english) return;
        // RemoteViews.setInt calls the named setter, setLayoutDirection, on each view when the
        // remote views are applied. Forcing LAYOUT_DIRECTION_LTR makes English text align and
        // order its children from the left.
        for (int id : ids) views.setInt(id, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Returns the display text for a Persian string according to the current flag. For example,
     * t("فردا") returns "Tomorrow" in English mode and "فردا" in Persian mode.
     */
    static String t(String persian) {
        // In Persian mode the argument is returned as is, with no map lookup.
        if (!english) return persian;
        // The lookup is an exact string match with no trimming or normalization. A Persian string
        // that differs only in whitespace, or in how a character is encoded, finds no entry. A
        // null argument also finds nothing, because the map holds no null key.
        String value = EN.get(persian);
        // When a string has no translation, the Persian original is shown instead of null or an
        // empty string. Already-English or unlisted text passes through unchanged.
        return value == null ? persian : value;
    }
}
