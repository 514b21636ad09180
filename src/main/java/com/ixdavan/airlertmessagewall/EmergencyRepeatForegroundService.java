/*
 * Runs the emergency alarm as a foreground service whose lifetime follows EmergencyPendingPrefs.
 * sync starts it only when rules are pending in an unexpired episode. Each tick on the main looper
 * replays the chime and reposts itself until the set empties or the episode expires.
 * onStartCommand promotes the service with its notification before it starts vibration and the
 * first tick, and onDestroy cancels both. The static running flag lets refreshNotification repost
 * the notification only while the service is up.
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service while an emergency rule is pending: plays the emergency chime once per
 * repeat delay under an ongoing notification showing the unread count, and vibrates continuously
 * (when the vibrate mode asks for it) until the service ends.
 */
public class EmergencyRepeatForegroundService extends Service {

    private static final int NOTIF_ID = 19_478;
    private static final String CHANNEL = "emergency_repeat";
    private static final int OPEN_REQUEST_CODE = 704;

    /**
     * Set in onStartCommand and cleared in onDestroy; volatile, so a read from another thread sees
     * the latest value.
     */
    private static volatile boolean running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and drop a queued tick.
     */
    private final Runnable tick = this::tick;

    /** Runs while a rule is pending in an unexpired episode; clears an expired one and stops. */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        if (EmergencyPendingPrefs.isEpisodeExpired(app)) {
            // An expired episode also clears the rules, so a later alert starts a new episode
            // instead of reviving this one.
            EmergencyAlarmCoordinator.clearAllAndStop(app);
            return;
        }
        if (!EmergencyPendingPrefs.hasPending(app)) {
            stopNow(app);
            return;
        }
        Intent intent = new Intent(app, EmergencyRepeatForegroundService.class);
        try {
            // From Android 8 a service started this way must call startForeground within a few
            // seconds, which onStartCommand does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (IllegalStateException ignored) {
            // Android 12+ refuses a start from the background without an exemption.
        }
    }

    public static void stopNow(Context context) {
        // stopService on a service that is not running does nothing, so callers may call this
        // freely.
        context.stopService(new Intent(context, EmergencyRepeatForegroundService.class));
    }

    /** Updates the running notification's unread number; no-op when not running. */
    public static void refreshNotification(Context context) {
        if (!running) return;
        Context app = context.getApplicationContext();
        // Reposting under the same id replaces the shown notification instead of adding a second
        // one.
        NotificationManagerCompat.from(app).notify(NOTIF_ID, buildNotification(app));
    }

    private static Notification buildNotification(Context c) {
        Intent open = new Intent(c, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from Android 12. UPDATE_CURRENT with the fixed request code
        // reuses one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(c, OPEN_REQUEST_CODE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The badge number is read from the unread count when the notification is built, which is
        // why refreshNotification rebuilds it whole.
        return new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_airlert_emergency_red)
                .setContentTitle(c.getString(R.string.notify_emergency_repeat_title))
                .setContentText(c.getString(R.string.notify_emergency_repeat_text))
                .setNumber(EmergencyPendingPrefs.getUnreadEventCount(c))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.notify_channel_emergency_repeat_name),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.notify_channel_emergency_repeat_desc));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name and description, so
            // repeating this on every create does no harm.
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the type passed must be one declared for this service in the
            // manifest.
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        running = true;
        ChimeProfilePlayer.startContinuousVibrate(this);
        // Dropping any queued tick first keeps a repeated start command from running two chime
        // loops at once.
        handler.removeCallbacks(tick);
        tick();
        // Sticky: after a process kill the alarm resumes, and tick rechecks the rules.
        return START_STICKY;
    }

    /** One chime, then the next after the repeat delay; stops once nothing pending or expired. */
    private void tick() {
        Context app = getApplicationContext();
        if (EmergencyPendingPrefs.isEpisodeExpired(app)) {
            EmergencyAlarmCoordinator.clearAllAndStop(app);
            return;
        }
        if (!EmergencyPendingPrefs.hasPending(app)) {
            // stopSelf leads to onDestroy, which clears running, cancels ticks and stops
            // vibration.
            stopSelf();
            return;
        }
        int profile = ChimeSoundPrefs.getWebChimeProfileIndex(app);
        // The repeat delay is shorter than the chime guard's gap, so the guard is bypassed.
        ChimeProfilePlayer.playOnce(app, profile, true, true);
        // The delay is worked out per profile, so a newly synced profile changes the interval from
        // the next tick on.
        handler.postDelayed(tick, ChimeProfilePlayer.estimateRepeatDelayMs(profile, true));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(tick);
        ChimeProfilePlayer.stopVibrate(this);
        super.onDestroy();
    }
}
