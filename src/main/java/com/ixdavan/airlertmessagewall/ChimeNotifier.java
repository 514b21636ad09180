/*
 * Turns an incoming alert into a posted notification and, for non-emergency alerts, a single chime
 * or vibration. The public entry points build a PendingIntent and pass it to showChimeInternal.
 * That method checks silence and tier scope, makes sure the channel for the stored sound exists
 * and bumps the unread counter. It then either registers an emergency rule with the repeat service
 * or plays one chime through ChimeProfilePlayer, and finally posts the notification. Channel ids
 * come from the stored sound URI, so channelId and ensureChannel both depend on that one
 * preference read.
 */
package com.ixdavan.airlertmessagewall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts alert notifications on the chime channel and decides whether each alert chimes,
 * vibrates or starts emergency repeating.
 */
public final class ChimeNotifier {

    /**
     * Id of the default-sound channel and the prefix of every per-sound channel id; ensureChannel
     * deletes any channel whose id starts with this text and is not the current one, so no other
     * channel may share the prefix.
     */
    public static final String CHANNEL_ID = "airlert_chimes";
    /** Stable notification ID for saved-list heads-up alerts. */
    public static final int NOTIFICATION_ID_SAVED_LIST_HEADSUP = 1_517_296_753;
    /**
     * Set only when showChimeForDataId receives a non-empty data id.
     */
    public static final String EXTRA_FOCUS_DATA_ID = "airlert_focus_data_id";

    private ChimeNotifier() {}

    /**
     * Notification usage with sonification content, applied to the channel sound on Android 8+.
     */
    private static AudioAttributes notificationAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** Channel sound URI: the preferred one, else the default notification tone. */
    private static Uri targetChannelSound(Context context, Uri preferred) {
        // Falls back first to the system default notification tone, then to the Settings default
        // URI, so the channel is always given a sound.
        if (preferred != null) return preferred;
        Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (defaultTone != null) return defaultTone;
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    /**
     * Channel for the stored sound. A channel's sound is fixed once it is created, and Android
     * restores a deleted channel's settings when it is created again under the same id, so each
     * picked sound gets its own id; the default sound keeps CHANNEL_ID.
     */
    static String channelId(Context context) {
        Uri soundUri = ChimeSoundPrefs.getSoundUri(context);
        // With no stored URI this is CHANNEL_ID itself; a URI string whose hash is -1 gives
        // CHANNEL_ID + "_ffffffff".
        return soundUri == null
                ? CHANNEL_ID
                : CHANNEL_ID + "_" + Integer.toHexString(soundUri.toString().hashCode());
    }

    /**
     * Channels exist only on Android 8+. Creates the channel for the stored sound and deletes the
     * chime channels of earlier sounds.
     */
    public static void ensureChannel(Context context) {
        // Below Android 8 there are no channels; showChimeInternal sets the sound on the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Uri soundUri = ChimeSoundPrefs.getSoundUri(context);
        Uri target = targetChannelSound(context, soundUri);
        String name = context.getString(R.string.notify_channel_chimes_name);
        String desc = context.getString(R.string.notify_channel_chimes_desc);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String id = channelId(context);
        // Removes chime channels left from earlier sound picks, so only the current sound's
        // channel remains under the prefix.
        for (NotificationChannel old : nm.getNotificationChannels()) {
            if (old.getId().startsWith(CHANNEL_ID) && !old.getId().equals(id)) {
                nm.deleteNotificationChannel(old.getId());
            }
        }
        // The id already names the sound, and deleting and creating it again would only bring
        // back its old settings, so an existing channel is left as it is.
        if (nm.getNotificationChannel(id) != null) return;
        // High importance makes the alert heads-up; these settings apply only when the channel is
        // first created, because the early return above skips existing channels.
        NotificationChannel channel =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(desc);
        channel.enableVibration(true);
        channel.setSound(target, notificationAudioAttributes());
        nm.createNotificationChannel(channel);
    }

    /**
     * Tier "all" is never emergency and passes shouldPlayChimeForTier only under SCOPE_ALL.
     */
    public static void showChime(Context context, String title, String body) {
        showChime(context, title, body, "all");
    }

    public static void showChime(Context context, String title, String body, String tier) {
        showChimeForDataId(context, title, body, tier, null);
    }

    /**
     * Tap opens the app, passing dataId as the focus extra when present.
     */
    public static void showChimeForDataId(
            Context context,
            String title,
            String body,
            String tier,
            String dataId) {
        // Runs before any filtering, so the alert time is recorded even when silence or scope
        // later drops the notification.
        MobileDeviceHeartbeatClient.markAlertNow();
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (dataId != null && !dataId.isEmpty()) {
            open.putExtra(EXTRA_FOCUS_DATA_ID, dataId);
        }
        // PendingIntents that differ only in extras count as the same, so with FLAG_UPDATE_CURRENT
        // a shared code would overwrite an earlier notification's focus id; a code per data id
        // keeps them apart, and every alert without an id shares code 0.
        int reqCode = (dataId != null && !dataId.isEmpty())
                ? Math.abs(dataId.hashCode())
                : 0;
        PendingIntent pi = PendingIntent.getActivity(
                context,
                reqCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showChimeInternal(context, title, body, tier, pi, notificationIdRolling());
    }

    private static int notificationIdRolling() {
        // Keeps the low 27 bits of the wall clock, so the id is non-negative and alerts in
        // different milliseconds get separate notifications; the value wraps about every 2^27 ms,
        // roughly 37 hours.
        return (int) (System.currentTimeMillis() & 0x7ffffffL);
    }

    /**
     * Heads-up alert for saved-list matches (stable ID so a new match replaces the previous one).
     */
    public static void showSavedListHeadsUp(Context context, String title, String body) {
        // Returns before the acknowledge PendingIntent is built when alerts are silenced or the
        // scope is not SCOPE_ALL.
        if (AlertSilencePrefs.shouldBlockAlertsNow(context)) return;
        if (!ChimeSoundPrefs.shouldPlayChimeForTier(context, "all")) return;
        ensureChannel(context);
        // Tapping goes to SavedListNotifyAckReceiver with request code 702 instead of opening
        // MainActivity.
        PendingIntent pi = SavedListNotifyAckReceiver.pendingAckIntent(
                context,
                702);
        // The fixed id makes each new saved-list alert replace the previous one in the shade.
        showChimeInternal(
                context,
                title,
                body,
                "all",
                pi,
                NOTIFICATION_ID_SAVED_LIST_HEADSUP);
    }

    private static void showChimeInternal(
            final Context context,
            String title,
            String body,
            String tier,
            PendingIntent pi,
            int notifId) {
        // Checked first, so a filtered alert is neither counted as unread nor chimed.
        if (AlertSilencePrefs.shouldBlockAlertsNow(context)) return;
        if (!ChimeSoundPrefs.shouldPlayChimeForTier(context, tier)) return;
        ensureChannel(context);
        final Context app = context.getApplicationContext();
        // Counted before the builder reads getUnreadEventCount, so the badge number includes this
        // alert.
        EmergencyPendingPrefs.incrementUnreadEvents(app);
        boolean emergency = ChimeSoundPrefs.isEmergencyTier(tier);
        String titleAndBody = ((title != null ? title : "") + " " + (body != null ? body : "")).trim();
        // Alerts whose combined title and body begin with this marker never start emergency
        // repeating, whatever their tier.
        if (titleAndBody.startsWith("-NURSE_CALL_UI")) {
            emergency = false;
        }
        // Emergency alerts register a pending rule and sync the repeat service instead of chiming
        // once; an ordinary alert plays nothing while any emergency rule is pending.
        if (emergency) {
            String ruleKey = EmergencyPendingPrefs.ruleKeyFromMessage(title, body);
            EmergencyPendingPrefs.addPendingRule(app, ruleKey);
            EmergencyRepeatForegroundService.sync(app);
        } else if (!EmergencyPendingPrefs.hasPending(app)) {
            if (AlertVibratePrefs.isVibrateOnly(app)) {
                ChimeProfilePlayer.pulseVibrate(app, false);
            } else {
                // The sound comes from the profile returned by getWebChimeProfileIndex, not from
                // the channel sound.
                ChimeProfilePlayer.playOnce(app, ChimeSoundPrefs.getWebChimeProfileIndex(app), false);
            }
        }
        // The red icon shows whenever any emergency is pending, even on an ordinary alert.
        int smallIcon =
                emergency || EmergencyPendingPrefs.hasPending(app)
                        ? R.drawable.ic_stat_airlert_emergency_red
                        : R.drawable.ic_stat_airlert;
        int unreadCount = EmergencyPendingPrefs.getUnreadEventCount(app);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId(context))
                        .setSmallIcon(smallIcon)
                        .setNumber(unreadCount)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pi)
                        .setAutoCancel(true);
        // Pre-Android 8 has no channel, so the sound goes on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(targetChannelSound(context, ChimeSoundPrefs.getSoundUri(context)));
        }
        // On Android 13+ without notification permission, posting is skipped after the chime,
        // unread count and emergency rule have already been handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }
        NotificationManagerCompat.from(context).notify(notifId, builder.build());
    }

    /** Opens this app's notification settings (Android 8+), else the app details screen. */
    public static void openAppNotificationSettings(Context context) {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK lets this start from a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
