/*
 * Hosts the saved-list repeat chime in a foreground service, so it keeps sounding while the app is
 * in the background. sync is the entry point: it checks three stored conditions and then either
 * starts the service or stops it through stopNow. Each start command posts the ongoing
 * notification, sets running and restarts SavedListChime's repeat. onDestroy clears the flag and
 * stops the repeat, which ties the chime to the service's lifetime.
 */
package com.ixdavan.airlertmessagewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service for saved-list repeat-until-ack: keeps {@link SavedListChime} repeating
 * under an ongoing notification whose tap acknowledges the row.
 */
public class SavedListRepeatForegroundService extends Service {

    private static final int NOTIF_ID = 19_477;
    private static final String CHANNEL = "saved_list_repeat";
    private static final int ACK_REQUEST_CODE = 703;

    /**
     * Set in onStartCommand and cleared in onDestroy; volatile so isRunning sees the current value
     * from any thread.
     */
    private static volatile boolean running;

    /** Runs while chime-for-new and repeat-until-ack are on and a target is stored, else stops. */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        if (!OfflineSavedAlertsPrefs.isChimeForNewEnabled(app)
                || !OfflineSavedAlertsPrefs.isRepeatUntilAck(app)
                || OfflineSavedAlertsPrefs.getRepeatNewestStableId(app) == null) {
            // Any missing condition, such as repeat-until-ack being switched off, stops both the
            // sound and the service.
            stopNow(app);
            return;
        }
        Intent intent = new Intent(app, SavedListRepeatForegroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8, a background start needs startForegroundService, and the service
                // must then call startForeground promptly, which onStartCommand does.
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (IllegalStateException ignored) {
            // Android 12+ refuses a start from the background without an exemption.
        }
    }

    public static void stopNow(Context context) {
        // The repeat is stopped directly as well, so the sound ends even if the service never
        // started or its start was refused.
        SavedListChime.stopRepeat();
        context.stopService(new Intent(context, SavedListRepeatForegroundService.class));
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8. Creating a channel that already
            // exists updates it rather than adding a second, so this can run on every create.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.notify_channel_saved_repeat_name),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.notify_channel_saved_repeat_desc));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification sends the broadcast to SavedListNotifyAckReceiver; the fixed
        // request code identifies this PendingIntent.
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_airlert)
                .setContentTitle(getString(R.string.notify_saved_repeat_title))
                .setContentText(getString(R.string.notify_saved_repeat_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(
                        SavedListNotifyAckReceiver.pendingAckIntent(this, ACK_REQUEST_CODE))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, the foreground service type is passed with the notification, here
            // media playback.
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        running = true;
        // startRepeat stops any earlier repeat first, so every start command resets the timing:
        // the next chime comes one full delay later.
        SavedListChime.startRepeat(this);
        // If the system kills the service it is not restarted, so sync must run again to resume
        // the chime.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        SavedListChime.stopRepeat();
        super.onDestroy();
    }
}
