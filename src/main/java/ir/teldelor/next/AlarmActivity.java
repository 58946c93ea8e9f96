/*
 * Shows a full-screen alarm for a due reminder, built entirely in code from the launching intent's
 * extras ("preview", "key", "owner", "title", "at"). onCreate rejects alarms that don't belong to
 * the current session, sets the window to wake the device and show over the lock screen, then
 * render builds the layout. onStart re-checks ownership and listens for unlock broadcasts so the
 * hidden title can be revealed. Every button and back navigation ends in finishAlarm, which acts
 * once, calls PhoneReminders.dismiss and may forward the chosen action to PhoneReceiver. Preview
 * intents skip the ownership check, the lock-screen flags and these side effects.
 */
package ir.teldelor.next;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Date;

public final class AlarmActivity extends Activity {

    /**
     * A fixed dark palette applied directly to views rather than from theme resources, so
     * restyling the screen means editing these values.
     */
    private static final int BACKGROUND = Color.rgb(17, 14, 17), INK = Color.rgb(242, 223, 213),
            MUTED = Color.rgb(188, 159, 147), ACCENT = Color.rgb(232, 164, 127),
            COPPER = Color.rgb(56, 37, 33), BORDER = Color.rgb(105, 75, 65);

    private Intent alarm;
    /**
     * handled makes finishAlarm run once; listening records whether onStart registered the unlock
     * receiver, so onStop unregisters only what exists.
     */
    private boolean preview, handled, listening;
    private Typeface regular, semibold;
    private TextView name;

    // Refreshes the title once the device is unlocked.
    private final BroadcastReceiver unlock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (name != null) name.setText(visibleTitle());
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        alarm = getIntent();
        // A missing extra counts as false, so a plain launch is treated as a real alarm.
        preview = alarm.getBooleanExtra("preview", false);
        // Foreign or sessionless alarms are rejected before any window flags are set, and the
        // return keeps render from running.
        if (!ownsAlarm()) {
            finish();
            return;
        }
        if (!preview) {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            // Unless the user allowed the title on the lock screen, FLAG_SECURE keeps the window
            // out of screenshots, recordings and the recents preview.
            if (!AlarmMode.showLockedTitle(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen stays on for 60 seconds only; the posted runnable then clears the flag so the
        // normal timeout applies again.
        getWindow().getDecorView().postDelayed(
                () -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON), 60_000);
        // Content draws edge to edge; the insets listener in render adds the bar and cutout sizes
        // back as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        controls.setAppearanceLightStatusBars(false);
        controls.setAppearanceLightNavigationBars(false);
        controls.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controls.hide(WindowInsetsCompat.Type.statusBars());
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back gestures go through this dispatcher; the callback dismisses with no
            // action, matching onBackPressed on older versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> finishAlarm(""));
        }
        regular = getResources().getFont(R.font.peyda);
        semibold = getResources().getFont(R.font.peyda_semibold);
        // The fade-in only plays on a fresh creation; after recreation, such as a rotation, bundle
        // is non-null and the text appears at once.
        render(bundle == null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing()) return;
        // Ownership is checked again on every start because SessionStore.id may have changed while
        // the screen was stopped.
        if (!ownsAlarm()) {
            finish();
            return;
        }
        if (!preview) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= 33) {
                // The API 33 overload requires an explicit export flag; exported lets the system's
                // ACTION_USER_PRESENT broadcast reach the receiver.
                registerReceiver(unlock, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(unlock, filter);
            }
            listening = true;
        }
        // The lock state may have changed while the activity was stopped, so the title is
        // recomputed on each start.
        name.setText(visibleTitle());
    }

    @Override
    protected void onStop() {
        if (listening) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is why the listening flag is checked first.
            unregisterReceiver(unlock);
            listening = false;
        }
        super.onStop();
    }

    private boolean ownsAlarm() {
        // && binds tighter than ||, so preview alone passes; otherwise a key must exist and the
        // session id must be non-empty and equal "owner", so an empty session id never matches
        // even an empty owner.
        return preview || alarm.getStringExtra("key") != null
                && !SessionStore.id(this).isEmpty()
                && SessionStore.id(this).equals(alarm.getStringExtra("owner"));
    }

    // The real title is hidden while locked unless the user allowed showing it.
    private String visibleTitle() {
        if (preview) return AlarmMode.text("تماس با تعمیرکار", "Call the repair technician");
        // && binds tighter than ||: a foreign alarm always gets generic text, and an owned one
        // does only while the keyguard is locked and showing the title is not allowed.
        if (!ownsAlarm() || !AlarmMode.showLockedTitle(this)
                && getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            return AlarmMode.text("وقت یک یادآوره", "A reminder is due");
        }
        String title = alarm.getStringExtra("title");
        // A null or whitespace-only title falls back to the generic label.
        return title == null || title.trim().isEmpty()
                ? AlarmMode.text("یادآور", "Reminder") : title;
    }

    private void render(boolean reveal) {
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(BACKGROUND);
        root.setVerticalScrollBarEnabled(false);

        LinearLayout layer = column();
        // Layout direction follows the chosen language rather than the device locale.
        layer.setLayoutDirection(L.en() ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        int side = dp(24);
        layer.setPadding(side, dp(12), side, dp(14));
        // Padding is rebuilt from the base values on every insets dispatch, so repeated dispatches
        // never add up.
        ViewCompat.setOnApplyWindowInsetsListener(layer, (view, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(side + sys.left, dp(12) + sys.top, side + sys.right,
                    dp(14) + sys.bottom);
            return insets;
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same values are used throughout render.
        root.addView(layer, new FrameLayout.LayoutParams(-1, -2));
        setContentView(root);

        // Without an "at" extra the screen shows the current time.
        long at = alarm.getLongExtra("at", System.currentTimeMillis());
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(label(AlarmMode.text("فکرهات", "Teldelor"), 14, INK, semibold),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView day = label(formatted(at, AlarmMode.text("EEEE، d MMMM", "EEE, d MMM")), 13, MUTED, regular);
        day.setGravity(Gravity.END);
        top.addView(day, new LinearLayout.LayoutParams(-2, -2));
        layer.addView(top, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout center = column();
        center.setGravity(Gravity.CENTER);
        center.setPadding(0, dp(18), 0, dp(22));
        // The fixed box height of 78 or 104 dp bounds the uniform auto-size, which shrinks the
        // time between 42 sp and 62 or 83 sp in 1 sp steps.
        TextView time = label(formatted(at, "HH:mm"), landscape ? 60 : 78, ACCENT, semibold);
        time.setTextDirection(View.TEXT_DIRECTION_LTR);
        time.setAutoSizeTextTypeUniformWithConfiguration(42, landscape ? 62 : 83, 1,
                TypedValue.COMPLEX_UNIT_SP);
        time.setMaxLines(1);
        time.setGravity(Gravity.CENTER);
        center.addView(time, new LinearLayout.LayoutParams(-1, dp(landscape ? 78 : 104)));
        View divider = new View(this);
        divider.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(dp(32), dp(1));
        dividerLayout.setMargins(0, dp(9), 0, dp(15));
        center.addView(divider, dividerLayout);
        // trial only changes the caption; test below ignores preview, so a preview still gets the
        // "Done" button text.
        boolean trial = preview || "alarm-preview-test".equals(alarm.getStringExtra("key"));
        TextView kind = label(AlarmMode.text(trial ? "آلارم آزمایشی" : "یادآور",
                trial ? "Test alarm" : "Reminder"), 14, MUTED, regular);
        kind.setGravity(Gravity.CENTER);
        center.addView(kind, new LinearLayout.LayoutParams(-1, -2));
        name = label(visibleTitle(), landscape ? 21 : 25, INK, semibold);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(4);
        name.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
        LinearLayout.LayoutParams headlineLayout = new LinearLayout.LayoutParams(-1, -2);
        headlineLayout.topMargin = dp(8);
        center.addView(name, headlineLayout);

        LinearLayout actions = column();
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        boolean test = "alarm-preview-test".equals(alarm.getStringExtra("key"));
        Button done = action(preview ? AlarmMode.text("انجام شد", "Done")
                : test ? AlarmMode.text("توقف تست", "Stop test")
                : AlarmMode.text("انجام شد", "Done"), ACCENT, COPPER, BORDER, "phone-done");
        Button snooze = action(AlarmMode.text("۱۰ دقیقه بعد", "In 10 minutes"), INK,
                BACKGROUND, BORDER, "phone-snooze");
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, -1, 1);
        first.setMarginEnd(dp(10));
        buttons.addView(done, first);
        buttons.addView(snooze, new LinearLayout.LayoutParams(0, -1, 1));
        actions.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        // Fill and stroke both use BACKGROUND, so this button blends into the page; its empty
        // action name makes it dismiss only.
        Button dismiss = action(AlarmMode.text("فعلاً ببند", "Dismiss"), MUTED,
                BACKGROUND, BACKGROUND, "");
        LinearLayout.LayoutParams dismissLayout = new LinearLayout.LayoutParams(dp(150), -2);
        dismissLayout.gravity = Gravity.CENTER_HORIZONTAL;
        dismissLayout.topMargin = dp(8);
        actions.addView(dismiss, dismissLayout);

        if (landscape) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Weights 1.15 and 1 split the row width after the margin about 53% to the time and
            // title, 47% to the buttons.
            LinearLayout.LayoutParams centerLayout = new LinearLayout.LayoutParams(0, -2, 1.15f);
            centerLayout.setMarginEnd(dp(28));
            row.addView(center, centerLayout);
            row.addView(actions, new LinearLayout.LayoutParams(0, -2, 1));
            layer.addView(row, new LinearLayout.LayoutParams(-1, -2, 1));
        } else {
            layer.addView(center, new LinearLayout.LayoutParams(-1, -2, 1));
            layer.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        }
        // Time and title fade from 0.73 to full opacity over 210 ms; skipped when animator
        // duration scale is zero.
        if (reveal && ValueAnimator.areAnimatorsEnabled()) {
            android.view.animation.Interpolator easing =
                    new PathInterpolator(0.23f, 1f, 0.32f, 1f);
            for (TextView view : new TextView[]{time, name}) {
                view.setAlpha(0.73f);
                view.animate().alpha(1f).setDuration(210).setInterpolator(easing).start();
            }
        }
    }

    private String formatted(long time, String pattern) {
        // Non-English output uses the Persian calendar through the ICU calendar keyword, so month
        // names and day numbers follow that calendar.
        ULocale locale = new ULocale(L.en()
                ? "en_US" : "fa_IR@calendar=persian");
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // The zone comes from ReminderClock.zone(), converted by its id into an ICU TimeZone,
        // instead of the device default.
        format.setTimeZone(TimeZone.getTimeZone(ReminderClock.zone().getId()));
        return format.format(new Date(time));
    }

    private LinearLayout column() {
        LinearLayout layer = new LinearLayout(this);
        layer.setOrientation(LinearLayout.VERTICAL);
        return layer;
    }

    private TextView label(String value, int size, int color, Typeface typeface) {
        TextView view = new TextView(this);
        view.setTypeface(typeface);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * ink colours the text, fill the background and stroke the 1 dp border; actionName is what
     * finishAlarm receives on click.
     */
    private Button action(String text, int ink, int fill, int stroke, String actionName) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTypeface(semibold);
        button.setTextSize(15);
        button.setTextColor(ink);
        // Clearing the tint and state-list animator stops the theme from recolouring the custom
        // background or raising the button on press.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(dp(1), stroke);
        shape.setCornerRadius(dp(15));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x24FFFFFF), shape, null));
        button.setOnClickListener(view -> finishAlarm(actionName));
        return button;
    }

    // An empty action only dismisses; otherwise the action is forwarded to PhoneReceiver.
    private void finishAlarm(String actionName) {
        // A double tap, or a button plus a back gesture, cannot dismiss or broadcast twice.
        if (handled) return;
        handled = true;
        // Previews and alarms no longer owned by the session just close without touching
        // reminders.
        if (!preview && ownsAlarm()) {
            PhoneReminders.dismiss(this, alarm.getStringExtra("key"));
            // The broadcast carries every launching extra plus "alarm_mode", so PhoneReceiver gets
            // the same key, title and time.
            if (!actionName.isEmpty()) sendBroadcast(
                    new Intent(this, PhoneReceiver.class)
                            .setAction(actionName)
                            .putExtras(alarm)
                            .putExtra("alarm_mode", true));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAlarm("");
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(15) is 41.25 and becomes 41.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
