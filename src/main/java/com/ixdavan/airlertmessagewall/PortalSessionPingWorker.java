/*
 * WorkManager worker that calls SessionKeepalive.pingOnce with the application context on each
 * run. Once pingOnce returns, the worker reports success, so the run is not retried.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job that pings the portal session once per run.
 */
public final class PortalSessionPingWorker extends Worker {

    public PortalSessionPingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SessionKeepalive.pingOnce(getApplicationContext());
        return Result.success();
    }
}
