package com.ixdavan.airlertmessagewall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Application entry point.
 *
 * Enqueues a periodic WorkManager job to refresh the portal session, keeps the
 * device heartbeat scheduled, and registers a screen-state receiver so session
 * opens follow device wake/unlock (not only Activity visible). Also installs a
 * crash handler that reports the error and schedules a reopen.
 */
public class AirlertApplication extends Application implements Configuration.Provider {

    /**
     * With the KEEP policy, enqueueing this name again on each process start leaves an already
     * scheduled job and its timing untouched.
     */
    private static final String WORK_PORTAL_SESSION = "airlert_portal_session_ping";

    private ScreenStateReceiver screenStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        AppProcessVisibility.install(this);
        // Keep the shell session warm even when the UI is not open.
        enqueuePortalSessionMaintenance();
        MobileDeviceHeartbeatScheduler.ensurePeriodic(this);
        // Session opens follow screen wake/unlock (not just visible Activity).
        registerScreenStateReceiver();
        MobileDeviceHeartbeatClient.attachApp(this);
        installCrashHandler();
    }

    /** WorkManager initialises on demand from this, as no manifest provider starts it. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void installCrashHandler() {
        try {
            // Captured before the handler is replaced. The new handler calls it last, so whatever
            // was installed before still runs after the report and the reopen are scheduled.
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                // Best-effort report before the process dies, then hand over
                // to the previous handler.
                MobileDeviceHeartbeatClient.recordError(ex,
                        "uncaught:" + thread.getName());
                MobileDeviceHeartbeatScheduler.fireNow(AirlertApplication.this);
                CrashAutoReopenScheduler.scheduleAfterCrash(
                        AirlertApplication.this,
                        "uncaught:" + thread.getName());
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Any failure is swallowed, so screen wake and unlock then trigger nothing. The receiver stays
     * registered for the life of the process.
     */
    private void registerScreenStateReceiver() {
        try {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // The flags are passed only on API 33 and up, which has the three-argument overload.
            // Older releases use the two-argument form.
            int flags = Context.RECEIVER_NOT_EXPORTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenStateReceiver, filter, flags);
            } else {
                registerReceiver(screenStateReceiver, filter);
            }
        } catch (Exception ignored) {
        }
    }

    private void enqueuePortalSessionMaintenance() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is WorkManager's minimum periodic interval. The job runs only while a
        // network is connected.
        PeriodicWorkRequest ping = new PeriodicWorkRequest.Builder(
                PortalSessionPingWorker.class,
                15,
                TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                WORK_PORTAL_SESSION,
                ExistingPeriodicWorkPolicy.KEEP,
                ping);
    }
}
