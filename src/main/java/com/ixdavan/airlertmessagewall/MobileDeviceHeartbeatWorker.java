/*
 * Runs one heartbeat per WorkManager execution. It waits up to five seconds for the FCM token,
 * then hands the token, possibly null, to MobileDeviceHeartbeatClient.sendOnce and maps the result
 * to success or retry.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

/**
 * Heartbeat executor, enqueued by {@link MobileDeviceHeartbeatScheduler}. Each fire fetches
 * the latest FCM token and POSTs the current device state to the Airlert portal.
 * Best-effort: if the POST fails, WorkManager retries with backoff.
 */
public final class MobileDeviceHeartbeatWorker extends Worker {

    public MobileDeviceHeartbeatWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context app = getApplicationContext();
        String token = null;
        try {
            // Block briefly for the current FCM registration token. Short timeout so a
            // flaky Play Services state doesn't hang the worker thread.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Worker still runs without a token.
        }
        // A null token only drops the token field from the body; the rest of the state is still
        // sent.
        boolean ok = MobileDeviceHeartbeatClient.sendOnce(app, token);
        // Any false from sendOnce, including no WebView cookies yet, becomes retry, so WorkManager
        // reruns the work with backoff.
        return ok ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
