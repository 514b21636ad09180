/*
 * Keeps a foreground service with a low-priority ongoing notification while a session runs, and
 * drives FeedPoller.pollOnce on a repeating timer. The main-thread handler only schedules; each
 * tick hands the poll to the single background thread. That thread schedules the next tick after
 * the poll finishes, so polls never overlap. A partial wake lock is held from each start until
 * stop or destroy, and the volatile stopFeedPolling flag is what ends the chain.
 */
package com.ixdavan.airlertmessagewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service while an NCD or GNC session is on-screen. Polls the portal feed every
 * {@link #FEED_POLL_INTERVAL_MS} ms (see {@link #schedulePoll}) on a single-threaded executor,
 * holding a partial wake lock. Uses one foreground notification.
 */
public class NcdGncSessionService extends Service {

    public static final String ACTION_START = "com.ixdavan.airlertmessagewall.SESSION_START";
    public static final String ACTION_STOP = "com.ixdavan.airlertmessagewall.SESSION_STOP";

    private static final int NOTIF_ID = 19_476;
    private static final String CHANNEL = "ncd_gnc_session";

    /** Delay before the first feed poll. */
    private static final long FEED_POLL_FIRST_DELAY_MS = 4_000L;

    /** Delay between successive feed polls. */
    private static final long FEED_POLL_INTERVAL_MS = 36_000L;

    /**
     * Used only as a timer; the polls themselves never run on the main thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    private PowerManager.WakeLock pollWakeLock;
    private final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean stopFeedPolling;
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending tick.
     */
    private final Runnable schedulePoll = () -> pollExecutor.execute(this::pollFeedOnce);

    /**
     * From Android O a service started this way must call startForeground soon after;
     * onStartCommand always does so for a non-stop intent.
     */
    public static void startIfNeeded(Context context) {
        Intent intent = new Intent(context, NcdGncSessionService.class);
        intent.setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * stopService skips onStartCommand, so on this path all cleanup happens in onDestroy.
     */
    public static void stopNow(Context context) {
        context.stopService(new Intent(context, NcdGncSessionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notify_channel_session_name);
            // Re-creating an existing channel only updates its name and description, so this can
            // run on every create.
            NotificationChannel ch = new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.notify_channel_session_desc));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends the service without posting the notification; onDestroy then cancels
        // the poll chain.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releasePollWakeLock();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_airlert)
                .setContentTitle(getString(R.string.notify_session_title))
                .setContentText(getString(R.string.notify_session_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingOpenApp())
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }

        // Each start re-acquires the wake lock and restarts the chain. Removing the pending tick
        // first keeps repeated starts from stacking chains, and the first poll comes 4 s later.
        acquirePollWakeLock();
        stopFeedPolling = false;
        pollHandler.removeCallbacks(schedulePoll);
        pollHandler.postDelayed(schedulePoll, FEED_POLL_FIRST_DELAY_MS);
        return START_STICKY;
    }

    private void acquirePollWakeLock() {
        releasePollWakeLock();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        pollWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Airlert:NcdGncSession");
        // Not reference counted, so one release frees it however often acquire ran. It has no
        // timeout and is held until released.
        pollWakeLock.setReferenceCounted(false);
        pollWakeLock.acquire();
    }

    private void releasePollWakeLock() {
        if (pollWakeLock != null && pollWakeLock.isHeld()) {
            try {
                // A release failure is ignored so that stopping or destroying always finishes.
                pollWakeLock.release();
            } catch (RuntimeException ignored) {
            }
            pollWakeLock = null;
        }
    }

    /**
     * Runs on the poll thread. The flag is checked before and after the poll so that onDestroy
     * stops the chain even between polls.
     */
    private void pollFeedOnce() {
        try {
            if (!stopFeedPolling) {
                FeedPoller.pollOnce(getApplicationContext());
            }
        } finally {
            if (!stopFeedPolling) {
                // A start that came in during this poll has posted a chain of its own; this one
                // replaces it, so only one chain runs.
                pollHandler.removeCallbacks(schedulePoll);
                // The interval counts from the end of a poll, so a poll taking 5 s gives about 41
                // s from start to start.
                pollHandler.postDelayed(schedulePoll, FEED_POLL_INTERVAL_MS);
            }
        }
    }

    private PendingIntent pendingOpenApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. UPDATE_CURRENT reuses the
        // one PendingIntent for request code 0 with the current extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, i, flags);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a bare Binder with no methods, so a bound client gets no API from it.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // The flag is set before the tick is removed and the executor interrupted, so a poll that
        // finishes afterwards sees it and posts no further tick.
        stopFeedPolling = true;
        pollHandler.removeCallbacks(schedulePoll);
        pollExecutor.shutdownNow();
        releasePollWakeLock();
        super.onDestroy();
    }
}
