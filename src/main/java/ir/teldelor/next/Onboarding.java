package ir.teldelor.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The "make TELDELOR keep working" sheet: the handful of permissions and
 * device quirks that decide whether an alarm rings late, rings at all, or
 * quietly dies after a reboot.
 *
 * It is deliberately not a setup wizard. Every item is independent, nothing
 * forces a decision, and the sheet can be dismissed. It is offered once per
 * login session, and a session in which everything is already granted never
 * sees it.
 */
final class Onboarding {

    /** Request code answering the runtime permission ask. */
    static final int REQUEST = 57;

    /** One settings entry. {@link #granted} decides between a tick and a button. */
    private static final class Item {
        String key, title, body;
        boolean granted;
        /** True for items where we can only open Settings and ask the user to
         *  act themselves. */
        boolean manual;
        Runnable ask;
    }

    /**
     * Only one sheet is tracked at a time. maybeShow and next read it to avoid stacking a second
     * sheet, and the dismiss listener clears it only while it still points at that same sheet.
     */
    private static Dialog dialog;

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("onboarding", Activity.MODE_PRIVATE);
    }

    /** Show the sheet if the session is fresh and anything is still missing. */
    static void maybeShow(Activity a) {
        String session = SessionStore.id(a);
        if (session.isEmpty()) return; // no session, nothing to show
        if (dialog != null && dialog.isShowing()) return; // already up
        // Shown once per login, for that login only.
        if (prefs(a).getBoolean("done:" + session, false)) return;
        // With nothing missing there is nothing to teach. Remember the answer
        // so this is not re-evaluated next time.
        if (items(a).stream().allMatch(i -> i.granted)) {
            prefs(a).edit().putBoolean("done:" + session, true).apply();
            return;
        }
        show(a, session);
    }

    /** The screen is destroyed: its sheet goes with it, and maybeShow offers it on the next one. */
    static void close() {
        if (dialog != null) dialog.dismiss();
    }

    /** The permission dialog reported back; move on to whatever still lacks it. */
    static void next(Activity a) {
        // With no sheet up, a permission result or refresh does nothing. It never opens the sheet
        // on its own.
        if (dialog == null || !dialog.isShowing()) return;
        // dismiss() does not fire the cancel listener, so rebuilding leaves "done:<session>" unset
        // and the session is not closed by this step.
        dialog.dismiss();
        dialog = null;
        // Rebuild the sheet right away with the current state of every item.
        show(a, SessionStore.id(a));
    }

    /** Re-read the state of every item while the sheet is up. */
    static void refresh(Activity a) {
        // Recomputing is cheap and idempotent: repeat the current step with
        // fresh values rather than trusting the snapshot taken when it opened.
        next(a);
    }

    /** Every item as it currently stands. */
    static List<Item> items(Activity a) {
        boolean en = L.en();
        List<Item> out = new ArrayList<>();

        // 1. Notifications — reminders are worth very little if nothing shows.
        boolean notifOn = a.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        // From API 33 on, the row always appears, as a tick or a button. Below 33 it appears only
        // while notifications are off, because there is no runtime permission to show as granted.
        if (Build.VERSION.SDK_INT >= 33 || !notifOn) {
            Item it = new Item();
            it.key = "notifications";
            it.title = en ? "Notifications" : "اعلان‌ها";
            it.body = en
                    ? "So reminders and HATI's replies reach you when the app is closed."
                    : "تا یادآوری‌ها و جواب‌های هاتی وقتی برنامه بسته‌ست هم برسه.";
            it.granted = notifOn;
            it.ask = () -> {
                // The system prompt is tried at most once per install, and the flag is written
                // before asking. Every later tap, or any case where the permission exists but
                // notifications are blocked, goes to the app's notification settings.
                if (Build.VERSION.SDK_INT >= 33
                        && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        && !prefs(a).getBoolean("asked:notifications", false)) {
                    prefs(a).edit().putBoolean("asked:notifications", true).apply();
                    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
                } else {
                    open(a, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
                }
            };
            out.add(it);
        }

        // 2. Exact alarms — the difference between "8:00" and "8:14".
        if (Build.VERSION.SDK_INT >= 31) {
            Item it = new Item();
            it.key = "alarms";
            it.title = en ? "On-time reminders" : "یادآوری سر وقت";
            it.body = en
                    ? "Lets reminders ring at the exact minute instead of a few minutes late."
                    : "تا یادآوری دقیقاً همون دقیقه بیاد، نه چند دقیقه دیرتر.";
            it.granted = a.getSystemService(AlarmManager.class).canScheduleExactAlarms();
            it.ask = () -> open(a, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + a.getPackageName())));
            out.add(it);
        }

        // 3. Battery — battery saver can stop the app while it is closed.
        {
            Item it = new Item();
            it.key = "battery";
            it.title = en ? "Work in the background" : "کار در پس‌زمینه";
            it.body = en
                    ? "Battery saver can stop TELDELOR when it's closed; this keeps reminders, sync and recordings running."
                    : "صرفه‌جویی باتری ممکنه فکرهات رو وقتی بسته‌ست متوقف کنه؛ این اجازه یادآوری، همگام‌سازی و ضبط رو سر پا نگه می‌داره.";
            it.granted = a.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(a.getPackageName());
            it.ask = () -> {
                // If the direct exemption request cannot be started, fall back to the general
                // optimisation list, where the user finds the app themselves.
                if (!open(a, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName())))) {
                    open(a, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            };
            out.add(it);
        }

        // 4. Vendor auto-start. Some ROMs have this switch and none expose an
        // API for it, so the honest move is to open the right screen and let
        // the user flip it.
        Intent aus = autostart(a);
        if (aus != null) {
            Item it = new Item();
            it.key = "autostart";
            it.manual = true; // there is no API to read this back
            // brand() is never empty here. autostart() only returns an intent after the
            // manufacturer matched a table entry.
            it.title = (en ? "Auto-start (" : "اجرای خودکار (") + brand() + ")";
            it.body = en
                    ? "Your phone has its own switch that blocks apps after a restart. Turn it on for TELDELOR, then come back."
                    : "گوشیت یه کلید جدا داره که برنامه‌ها رو بعد از روشن شدن متوقف می‌کنه. برای فکرهات روشنش کن و برگرد.";
            // No API to read it back, so remember whether the user opened it.
            it.granted = prefs(a).getBoolean("autostart", false);
            it.ask = () -> {
                prefs(a).edit().putBoolean("autostart", true).apply();
                open(a, aus);
            };
            out.add(it);
        }

        // 5. Microphone — for voice notes and talking to HATI.
        {
            Item it = new Item();
            it.key = "microphone";
            it.title = en ? "Microphone" : "میکروفون";
            it.body = en ? "For voice notes and talking to HATI." : "برای یادداشت صوتی و حرف زدن با هاتی.";
            it.granted = a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            it.ask = () -> {
                // Same once-only rule as notifications. Later taps open the app details screen,
                // where the permission can be toggled by hand.
                if (!prefs(a).getBoolean("asked:microphone", false)) {
                    prefs(a).edit().putBoolean("asked:microphone", true).apply();
                    a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST);
                } else {
                    open(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + a.getPackageName())));
                }
            };
            out.add(it);
        }
        return out;
    }

    /**
     * Items are recomputed here rather than passed in, so each rebuild from next() shows the live
     * state.
     */
    private static void show(Activity a, String session) {
        boolean en = L.en();
        WidgetTheme theme = new WidgetTheme(a);
        float dp = a.getResources().getDisplayMetrics().density;
        List<Item> items = items(a);

        // A dialog docked to the bottom of the screen.
        Dialog shown = new Dialog(a);
        dialog = shown;
        shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shown.setCancelable(true);
        // Back still cancels and closes the sheet. Only taps on the dimmed area are ignored.
        shown.setCanceledOnTouchOutside(false);

        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(Math.round(22 * dp), Math.round(14 * dp), Math.round(22 * dp), Math.round(20 * dp));
        sheet.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        // Every radius is 0 in flat and 28 in pro.
        float r = (theme.pro ? 28 : 0) * dp;
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(theme.surface);
        // Radii run in pairs: top-left, top-right, bottom-right, bottom-left. Only the top corners
        // round, since the sheet sits on the bottom edge.
        sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        // The flat theme outlines the sheet instead. Max(1, ...) keeps the stroke visible at low
        // density, e.g. 1.5 × 0.75 rounds to 1 px.
        if (!theme.pro) sheetBg.setStroke(Math.max(1, Math.round(1.5f * dp)), theme.fg);
        sheet.setBackground(sheetBg);

        // A grab handle makes it read as a sheet.
        View grab = new View(a);
        GradientDrawable g = new GradientDrawable();
        // Keeps the fg colour's RGB and replaces its alpha with 0x33, about 20% opacity.
        g.setColor((theme.fg & 0xFFFFFF) | 0x33000000);
        g.setCornerRadius(4 * dp);
        grab.setBackground(g);
        LinearLayout.LayoutParams grabLp = new LinearLayout.LayoutParams(Math.round(44 * dp), Math.round(5 * dp));
        grabLp.gravity = Gravity.CENTER_HORIZONTAL;
        grabLp.bottomMargin = Math.round(16 * dp);
        sheet.addView(grab, grabLp);

        TextView title = text(a, theme.fg, 21, true);
        title.setText(en ? "Let TELDELOR keep working" : "بذار فکرهات همیشه کار کنه");
        sheet.addView(title, wrap(0));

        TextView pitch = text(a, theme.muted, 14, false);
        pitch.setText(en
                ? "A few permissions so reminders, sync and recordings work even when the app is closed."
                : "چند تا اجازه، تا یادآوری‌ها، همگام‌سازی و ضبط حتی وقتی برنامه بسته‌ست هم کار کنن.");
        pitch.setLineSpacing(0, 1.3f);
        sheet.addView(pitch, wrap(Math.round(6 * dp)));

        // The rows scroll when they do not fit; the button stays put.
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (Item it : items) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Math.round(12 * dp), 0, Math.round(12 * dp));

            LinearLayout texts = new LinearLayout(a);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView t = text(a, theme.fg, 15.5f, true);
            t.setText(it.title);
            texts.addView(t);
            TextView b = text(a, theme.muted, 12.5f, false);
            b.setText(it.body);
            b.setLineSpacing(0, 1.25f);
            texts.addView(b);
            // Zero width with weight 1 lets the text take whatever the action leaves, so long
            // titles wrap instead of pushing the button off.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // A tick is a statement; a button invites work. Done items say so.
            View action;
            if (it.granted) {
                TextView tick = text(a, theme.acc, 22, true);
                tick.setText("✓");
                tick.setGravity(Gravity.CENTER);
                tick.setContentDescription(en ? "Allowed" : "داده شده");
                action = tick;
            } else {
                Button go = button(a, theme, true, it.manual
                        ? (en ? "Open" : "باز کن")
                        : (en ? "Allow" : "اجازه بده"));
                go.setOnClickListener(v -> it.ask.run());
                action = go;
            }
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(44 * dp));
            al.setMarginStart(Math.round(12 * dp));
            row.addView(action, al);
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(rows);
        // Weight 1 inside a wrap-content window lets the scroll shrink when rows overflow, so the
        // Done button below stays on screen.
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        sl.topMargin = Math.round(8 * dp);
        sheet.addView(scroll, sl);

        // The button says "Done" once every item is granted, "Continue" before.
        boolean allDone = items.stream().allMatch(i -> i.granted);
        // The bottom button is filled only once everything is granted. Until then the row buttons
        // are the primary actions.
        Button done = button(a, theme, allDone, allDone ? (en ? "Done" : "تمام") : (en ? "Continue" : "ادامه"));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(52 * dp));
        dl.topMargin = Math.round(14 * dp);
        sheet.addView(done, dl);
        done.setOnClickListener(v -> {
            // Closing the sheet leaves the user where they were.
            prefs(a).edit().putBoolean("done:" + session, true).apply();
            shown.dismiss();
        });

        // Dismissing without granting still means "do not ask again this
        // session" — otherwise a cancelled sheet would keep coming back.
        shown.setOnCancelListener(d -> prefs(a).edit().putBoolean("done:" + session, true).apply());

        // Once the sheet is gone, bring the reminders in line with whatever
        // was granted.
        shown.setOnDismissListener(d -> {
            // next() can open a replacement before this listener runs. Clearing unconditionally
            // would then drop the reference to the new sheet.
            if (dialog == shown) dialog = null;
            // Failures are swallowed so closing the sheet can never crash the screen behind it.
            try { PhoneReminders.reconcile(a); } catch (Exception ignored) {}
        });

        shown.setContentView(sheet);
        Window w = shown.getWindow();
        if (w != null) {
            // A transparent window lets the sheet's own rounded background show at the corners.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setDimAmount(0.55f);
            // On wide screens a full-width sheet floats in nothing.
            if (a.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                // Overrides the earlier full-width layout. Centred at 500dp, the sheet no longer
                // touches an edge, so all four corners round.
                w.setLayout(Math.round(500 * dp), ViewGroup.LayoutParams.WRAP_CONTENT);
                w.setGravity(Gravity.CENTER);
                sheetBg.setCornerRadius(r);
            }
        }
        shown.show();
    }

    /** Open a settings screen, tolerating devices that do not have it. */
    private static boolean open(Activity a, Intent intent) {
        try {
            // ActivityNotFoundException from ROMs lacking the screen, or any other failure, turns
            // into false. Callers use that to try a fallback.
            a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The ROM brand, capitalised, for display ("Xiaomi"). */
    static String brand() {
        // Null or empty manufacturer yields "". Otherwise only the first letter changes, e.g.
        // "xiaomi" becomes "Xiaomi".
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if (m.isEmpty()) return "";
        // Locale.ROOT keeps the casing the same regardless of device language.
        return m.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + m.substring(1);
    }

    /** The vendor's auto-start screen, or null when this ROM has no such gate.
     *  The package/class pairs are unstable by nature — hence the resolve
     *  check, and the fact that a wrong guess only costs the user one Settings
     *  screen rather than any of our own functionality. */
    static Intent autostart(Activity a) {
        // Lowercased with Locale.ROOT to match the table keys. An empty manufacturer matches no
        // entry, so the result is null.
        String m = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(java.util.Locale.ROOT);
        // Entries are tried top to bottom, and the first one that resolves wins. Repeated brands
        // list alternative screens in order of preference.
        String[][] known = {
                {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"poco", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"honor", "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"realme", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"oneplus", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
                {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"},
                {"samsung", "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
                {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"}
        };
        for (String[] k : known) {
            // contains() rather than equals(), so a manufacturer string with extra text around the
            // brand still matches.
            if (!m.contains(k[0])) continue;
            Intent i = new Intent().setComponent(new ComponentName(k[1], k[2]));
            // Only components the package manager can resolve are returned. A missing vendor app
            // means no auto-start row.
            if (a.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) return i;
        }
        return null;
    }

    private static TextView text(Activity a, int color, float sp, boolean bold) {
        TextView t = new TextView(a);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(PhoneText.face(a, bold));
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    private static LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private static Button button(Activity a, WidgetTheme t, boolean primary, String label) {
        float dp = a.getResources().getDisplayMetrics().density;
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setTypeface(PhoneText.face(a, true));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Drops the default press elevation animation so the flat background is not shadowed.
        b.setStateListAnimator(null);
        b.setPadding(Math.round(16 * dp), 0, Math.round(16 * dp), 0);
        // Both minimums are cleared, since either one alone would keep the platform's wide default
        // and stretch short labels.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        GradientDrawable gd = new GradientDrawable();
        // 999dp is far beyond half of any button height, which gives fully rounded ends in pro.
        gd.setCornerRadius((t.pro ? 999 : 0) * dp);
        if (primary) {
            gd.setColor(t.pro ? t.acc : t.fg);
            b.setTextColor(t.pro ? t.onAcc : t.bg);
        } else {
            // Secondary buttons use fg at alpha 0x14, about 8% opacity.
            gd.setColor((t.fg & 0xFFFFFF) | 0x14000000);
            b.setTextColor(t.fg);
        }
        b.setBackground(gd);
        return b;
    }
}
