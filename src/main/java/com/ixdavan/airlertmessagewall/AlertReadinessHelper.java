/*
 * Walks the user once through alert readiness as a chain of dialogs, where each step either shows
 * a dialog or hands straight on to the next. The order is: an explanation sheet, then the
 * notification permission (requested through MainActivity), then a battery-optimization exemption,
 * then a device-maker autostart screen, and finally a completion toast. Two flags in a private
 * SharedPreferences file carry state between runs. One records that onboarding is done; the other
 * records that the user declined the battery step. The public checks and OEM helpers can also be
 * called on their own from settings screens.
 */
package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot alert-readiness flow: a single in-app "get ready" explanation, then the
 * system notification permission dialog, then an optional battery-whitelist step and
 * an optional OEM autostart step. All text comes from {@code R.string.alert_readiness_*}.
 */
public final class AlertReadinessHelper {

    /**
     * SharedPreferences file that holds both flags below; prefs() always opens it through the
     * application context, so every Activity reads and writes the same values.
     */
    private static final String PREFS_FILE = "airlert_alert_readiness";
    /**
     * Set to true only by markOnboardingDone, which runs on an explicit skip of the first sheet or
     * at the end of the chain in finishOnboarding; nothing here ever clears it.
     */
    private static final String K_ONBOARDING_DONE = "onboarding_v1_done";
    /** Set when user chose "not now" on the battery sub-step; avoids asking again. */
    private static final String K_USER_DECLINED_BATTERY = "user_declined_battery_v1";

    private AlertReadinessHelper() {}

    public interface PermissionResultCallback {
        void onResult(boolean granted);
    }

    /** Whether the initial walkthrough has finished (or the user skipped it). */
    public static boolean hasRunOnboarding(Context c) {
        return prefs(c).getBoolean(K_ONBOARDING_DONE, false);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static boolean notificationsAllowed(Context c) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // releases notifications are reported as allowed without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean batteryOptIgnored(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager, or any failure in the query, counts as already exempt, so the
        // battery step is skipped rather than shown for an unknown state.
        if (pm == null) return true;
        try { return pm.isIgnoringBatteryOptimizations(c.getPackageName()); }
        catch (Exception ignored) { return true; }
    }

    /**
     * Shows the onboarding explanation dialog when needed. Safe to call often —
     * it no-ops once onboarding has run, unless {@code force} is true.
     */
    public static void showOnboarding(@NonNull Activity host, boolean force) {
        // Dialogs cannot be shown on a finishing or destroyed Activity, so the call does nothing
        // in that case.
        if (host.isFinishing() || host.isDestroyed()) return;
        boolean done = hasRunOnboarding(host);
        boolean fullyReady = notificationsAllowed(host) && batteryOptIgnored(host);
        // Without force, the sheet appears only while onboarding is not yet marked done; once the
        // flag is set, both checks return whether or not the device is fully ready. Example:
        // done=true, notifications denied and force=false returns at the second check.
        if (!force && done && fullyReady) return;
        if (!force && done) {
            // User already saw the walkthrough before, but denied something later —
            // do not auto-explain again.
            return;
        }
        showExplanationSheet(host, force);
    }

    private static void showExplanationSheet(@NonNull Activity host, boolean force) {
        AlertDialog.Builder b = new AlertDialog.Builder(host);
        b.setTitle(R.string.alert_readiness_title);
        b.setMessage(R.string.alert_readiness_intro);
        // A forced sheet cannot be dismissed by back or an outside tap. A non-forced one can, and
        // dismissing it that way runs neither button, so nothing is stored and the sheet may
        // appear again on a later call.
        b.setCancelable(!force);
        // Continue starts the chain notifications → battery → OEM autostart → finish, where each
        // step skips itself when its condition is already met.
        b.setPositiveButton(R.string.alert_readiness_continue, (d, w) -> requestNotifications(host));
        b.setNegativeButton(R.string.alert_readiness_not_now, (d, w) -> {
            // Persist "done" so the walkthrough is not shown again after an explicit skip.
            markOnboardingDone(host);
            Toast.makeText(host, R.string.alert_readiness_skipped, Toast.LENGTH_LONG).show();
        });
        // If showing fails, the exception is swallowed and the flow stops here with the done flag
        // still unset.
        try { b.show(); } catch (Exception ignored) {}
    }

    private static void requestNotifications(@NonNull Activity host) {
        if (notificationsAllowed(host)) {
            requestBatteryWhitelistOrFinish(host);
            return;
        }
        if (!(host instanceof MainActivity)) {
            // Only MainActivity can request the permission here.
            requestBatteryWhitelistOrFinish(host);
            return;
        }
        MainActivity main = (MainActivity) host;
        // The granted value is ignored, so the chain moves on to the battery step whether or not
        // the user allowed notifications.
        main.requestNotificationPermissionForOnboarding(granted -> requestBatteryWhitelistOrFinish(host));
    }

    private static void requestBatteryWhitelistOrFinish(@NonNull Activity host) {
        if (batteryOptIgnored(host)) {
            offerOemAutostartOrFinish(host);
            return;
        }
        // A stored "not now" from an earlier run suppresses this dialog for good, even while the
        // app is still subject to battery optimization.
        if (prefs(host).getBoolean(K_USER_DECLINED_BATTERY, false)) {
            offerOemAutostartOrFinish(host);
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(host);
        b.setTitle(R.string.alert_readiness_battery_title);
        b.setMessage(R.string.alert_readiness_battery_body);
        b.setPositiveButton(R.string.alert_readiness_battery_open, (d, w) -> openBatterySettings(host));
        b.setNegativeButton(R.string.alert_readiness_not_now, (d, w) -> {
            // The decline is persisted before moving on, so later runs go straight past this
            // dialog.
            prefs(host).edit().putBoolean(K_USER_DECLINED_BATTERY, true).apply();
            offerOemAutostartOrFinish(host);
        });
        try { b.show(); } catch (Exception ignored) {}
    }

    private static void openBatterySettings(@NonNull Activity host) {
        // 1) Preferred per-app system dialog.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + host.getPackageName()));
            // Checking resolveActivity first avoids calling startActivity with no handler on the
            // device; a null result falls through to the next option.
            if (host.getPackageManager().resolveActivity(i, 0) != null) {
                // After a settings screen is launched, the chain ends here: neither the OEM step
                // nor finishOnboarding runs, so this path leaves the done flag unset.
                host.startActivity(i);
                return;
            }
        } catch (Exception ignored) {}
        // 2) Generic battery-optimization list (user must scroll to find us).
        try {
            Intent listIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (host.getPackageManager().resolveActivity(listIntent, 0) != null) {
                host.startActivity(listIntent);
                return;
            }
        } catch (Exception ignored) {}
        // Neither battery screen resolved, so the flow continues as if the step had been skipped.
        offerOemAutostartOrFinish(host);
    }

    private static void offerOemAutostartOrFinish(@NonNull Activity host) {
        // The autostart dialog is offered only when one of the known screens resolves on this
        // device; otherwise onboarding completes at once.
        Intent oem = resolveOemAutostartIntent(host);
        if (oem == null) {
            finishOnboarding(host);
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(host);
        b.setTitle(R.string.alert_readiness_oem_title);
        // Build.MANUFACTURER fills the placeholder in the body string, so the message names the
        // device maker as the system reports it.
        b.setMessage(host.getString(R.string.alert_readiness_oem_body, Build.MANUFACTURER));
        b.setPositiveButton(R.string.alert_readiness_oem_open, (d, w) -> {
            // Onboarding is marked done even if the launch throws, so the flow cannot get stuck on
            // this step.
            try { host.startActivity(oem); } catch (Exception ignored) {}
            finishOnboarding(host);
        });
        b.setNegativeButton(R.string.alert_readiness_not_now, (d, w) -> finishOnboarding(host));
        // Unlike the earlier dialogs, a failed show here still completes onboarding.
        try { b.show(); } catch (Exception e) { finishOnboarding(host); }
    }

    private static void finishOnboarding(@NonNull Activity host) {
        markOnboardingDone(host);
        // The toast reflects only the notification permission and the battery exemption; the
        // autostart step never changes which message appears. Example: notifications allowed but
        // the app still optimized gives the partial message.
        Toast.makeText(host,
                notificationsAllowed(host) && batteryOptIgnored(host)
                        ? R.string.alert_readiness_done
                        : R.string.alert_readiness_done_partial,
                Toast.LENGTH_LONG).show();
    }

    private static void markOnboardingDone(@NonNull Context c) {
        prefs(c).edit().putBoolean(K_ONBOARDING_DONE, true).apply();
    }

    /** First known OEM autostart screen that resolves; null if none exists. */
    private static Intent resolveOemAutostartIntent(@NonNull Context c) {
        // Candidates are tried in list order and the first that the PackageManager resolves wins,
        // so the order decides which screen opens when several exist.
        List<ComponentName> known = new ArrayList<>();
        known.add(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        known.add(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        known.add(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        known.add(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        known.add(new ComponentName("com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"));
        known.add(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        known.add(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        known.add(new ComponentName("com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity"));
        known.add(new ComponentName("com.asus.mobilemanager",
                "com.asus.mobilemanager.entry.FunctionActivity"));

        PackageManager pm = c.getPackageManager();
        for (ComponentName cn : known) {
            Intent i = new Intent();
            i.setComponent(cn);
            // NEW_TASK is set on every candidate so the Intent can also be started from a
            // non-Activity Context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A lookup error on one candidate is ignored and the next one is tried.
                if (pm.resolveActivity(i, 0) != null) return i;
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static boolean hasOemAutostartSettings(@NonNull Context c) {
        // Each call rebuilds the candidate list and repeats every lookup; nothing is cached.
        return resolveOemAutostartIntent(c) != null;
    }

    /** @return true when a settings screen was started */
    public static boolean openOemAutostartSettings(@NonNull Context c) {
        Intent i = resolveOemAutostartIntent(c);
        if (i == null) return false;
        try {
            if (!(c instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any launch failure is reported as false instead of being thrown to the caller.
            c.startActivity(i);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
