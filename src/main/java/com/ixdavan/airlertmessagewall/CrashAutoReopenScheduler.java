package com.ixdavan.airlertmessagewall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Reopens the app after a crash when background alert protection is on and no sign-out is
 * pending. Throttled to a few reopens per time window to avoid tight crash loops.
 */
public final class CrashAutoReopenScheduler {

    private static final int REQ_CODE_REOPEN = 660711;
    private static final long REOPEN_DELAY_MS = 6_000L;
    private static final long CRASH_WINDOW_MS = 15L * 60L * 1000L;
    private static final int MAX_REOPEN_PER_WINDOW = 3;
    private static final String PREFS = "airlert_crash_reopen";
    private static final String K_WIN_START_ELAPSED = "win_start_elapsed_ms";
    private static final String K_CRASH_COUNT = "crash_count";

    private CrashAutoReopenScheduler() {}

    /** Schedules a crash reopen if allowed; returns whether the alarm was set. */
    public static boolean scheduleAfterCrash(Context context, String reason) {
        Context app = context.getApplicationContext();
        // The guard and sign-out checks come first, so skipped reopens don't use up the budget.
        // The budget is still spent if AlarmManager then turns out to be unavailable.
        if (!BackgroundAlertGuardPrefs.isEnabled(app)) return false;
        if (new SessionPrefs(app).isSignOutPending()) return false;
        if (!consumeCrashBudget(app)) return false;

        Intent open = new Intent(app, SplashActivity.class);
        open.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (reason != null && !reason.trim().isEmpty()) {
            open.putExtra("airlert_crash_reopen_reason", reason.trim());
        }
        // One fixed request code means at most one pending reopen. FLAG_UPDATE_CURRENT refreshes
        // the reason extra, and setting an alarm with the same PendingIntent replaces the earlier
        // alarm.
        PendingIntent pi = PendingIntent.getActivity(
                app,
                REQ_CODE_REOPEN,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;

        // Wall-clock RTC_WAKEUP trigger 6 s out, allowed to fire while idle.
        long trigger = System.currentTimeMillis() + REOPEN_DELAY_MS;
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        return true;
    }

    public static void cancelPending(Context context) {
        Context app = context.getApplicationContext();
        // PendingIntent matching ignores extras and flags, so this bare intent finds the one built
        // in scheduleAfterCrash. FLAG_NO_CREATE returns null when none exists.
        PendingIntent pi = PendingIntent.getActivity(
                app,
                REQ_CODE_REOPEN,
                new Intent(app, SplashActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi == null) return;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi);
        pi.cancel();
    }

    private static boolean consumeCrashBudget(Context context) {
        long now = SystemClock.elapsedRealtime();
        SharedPreferences sp =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long start = sp.getLong(K_WIN_START_ELAPSED, 0L);
        int count = sp.getInt(K_CRASH_COUNT, 0);
        // A zero start means no window yet, and a start after now means the device has rebooted
        // since. The window is 15 × 60 × 1000 = 900,000 ms: crashes at 0, 2 and 5 min reopen, a
        // fourth at 10 min does not, and one at 16 min starts a new window. commit, not apply:
        // the crashing process is killed right after this.
        if (start == 0L || now < start || now - start > CRASH_WINDOW_MS) {
            sp.edit().putLong(K_WIN_START_ELAPSED, now).putInt(K_CRASH_COUNT, 1).commit();
            return true;
        }
        if (count >= MAX_REOPEN_PER_WINDOW) return false;
        sp.edit().putInt(K_CRASH_COUNT, count + 1).commit();
        return true;
    }
}
