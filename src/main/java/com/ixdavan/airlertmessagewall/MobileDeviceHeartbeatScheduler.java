/*
 * Enqueues the heartbeat worker through WorkManager under two unique names. One is a 15-minute
 * periodic job that waits for a connected network; the other is a one-shot job for immediate
 * sends. Both run MobileDeviceHeartbeatWorker, so either path goes through the same client code
 * and retry rule.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the Airlert mobile device heartbeat. Two layers:
 *
 * <ol>
 *   <li><b>Periodic worker</b> ({@link #PERIODIC_UNIQUE_NAME}) — fires every 15 min (the
 *   {@link PeriodicWorkRequest} floor) as a baseline cadence even when no alert happens.
 *   Uses {@link ExistingPeriodicWorkPolicy#KEEP} so we never double-enqueue.
 *   Network-constrained so it doesn't spin while offline; WorkManager retries
 *   when the network returns.</li>
 *   <li><b>One-shot worker</b> ({@link #ONESHOT_UNIQUE_NAME}) — fired on demand.
 *   {@link ExistingWorkPolicy#REPLACE} drops any pending one-shot so we always send the
 *   most recent device state instead of accumulating duplicates.</li>
 * </ol>
 */
final class MobileDeviceHeartbeatScheduler {

    /**
     * WorkManager persists unique work by these names, so renaming one would leave a job under the
     * old name scheduled beside the new one.
     */
    static final String PERIODIC_UNIQUE_NAME = "airlert_device_heartbeat_periodic";
    static final String ONESHOT_UNIQUE_NAME = "airlert_device_heartbeat_now";

    private MobileDeviceHeartbeatScheduler() {}

    /** Idempotent: keeps any existing 15-min periodic job rather than re-enqueueing. */
    static void ensurePeriodic(Context context) {
        // Only the periodic job requires a connection, and its first run waits at least two
        // minutes after enqueueing.
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // WorkManager's floor for periodic work is 15 minutes; we use the explicit minimum.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                        MobileDeviceHeartbeatWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c)
                .setInitialDelay(2, TimeUnit.MINUTES)
                .build();
        // With KEEP the first successful call fixes constraints, delay and period. Later calls
        // with different settings do not change a job that is already scheduled.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(
                        PERIODIC_UNIQUE_NAME,
                        ExistingPeriodicWorkPolicy.KEEP,
                        work);
    }

    /**
     * Queue a one-shot heartbeat now, without constraints. REPLACE so the latest state always wins.
     */
    static void fireNow(Context context) {
        // No constraints, so this may run while offline. If the POST then fails, the worker
        // returns retry and WorkManager backs off.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MobileDeviceHeartbeatWorker.class)
                .build();
        // REPLACE cancels a pending or running one-shot first, so a burst of calls collapses into
        // a single send.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(
                        ONESHOT_UNIQUE_NAME,
                        ExistingWorkPolicy.REPLACE,
                        work);
    }
}
