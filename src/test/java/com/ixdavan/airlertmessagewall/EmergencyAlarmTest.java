/*
 * Robolectric tests for the emergency alarm. They cover push handling through
 * AirlertFirebaseMessagingService, the repeat foreground service, and the bridge calls that
 * acknowledge, sync or clear pending rules. They also cover EmergencyPendingPrefs episode and
 * rule-key logic. Shadows record tones, vibration, notifications and service starts and stops, and
 * the main looper is advanced by hand to drive the timed chimes.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import java.util.Collections;

import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class EmergencyAlarmTest {

    private Application app;
    private ComponentName alarm;
    private AirlertJavascriptBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts each test with no chime playing.
        ChimeProfilePlayer.stopAll(app);
        // The chime gap guard counts from uptime 0; a real device is never this fresh.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        alarm = new ComponentName(app, EmergencyRepeatForegroundService.class);
        // All callback methods are empty except the context getter; the tests watch only services,
        // notifications and prefs.
        bridge = new AirlertJavascriptBridge(new AirlertJavascriptBridge.BridgeCallback() {
            @Override public void onChime(String title, String body) {}
            @Override public void onSignedOut(String reason) {}
            @Override public void onClearSignoutMemory() {}
            @Override public Context getAppContextForBridge() { return app; }
        });
    }

    private void push(String tier, String title) {
        // Tier, title and body go in as data keys; onMessageReceived is called directly on a
        // service instance that was never created.
        Bundle b = new Bundle();
        b.putString("chime_tier", tier);
        b.putString("title", title);
        b.putString("body", "Room 4");
        Robolectric.buildService(AirlertFirebaseMessagingService.class).get()
                .onMessageReceived(new RemoteMessage(b));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    private ServiceController<EmergencyRepeatForegroundService> runAlarm() {
        // create then startCommand(0, 1) runs onCreate and onStartCommand, so the foreground
        // notification and the chime begin.
        return Robolectric.buildService(EmergencyRepeatForegroundService.class).create().startCommand(0, 1);
    }

    private void episodeStartedMinutesAgo(long minutes) {
        // Writes the start time straight into the emergency prefs file; commit is synchronous, so
        // the next read sees it. Example: 61 gives now minus 3,660,000 ms.
        app.getSharedPreferences("airlert_emergency_pending", Context.MODE_PRIVATE).edit()
                .putLong("episode_start_ms", System.currentTimeMillis() - minutes * 60_000L).commit();
    }

    @Test
    public void emergencyPushStartsAlarmAndLaterAlertsPostSilently() {
        // Continuous emergency vibration makes the vibrator observable once the alarm runs.
        AlertVibratePrefs.setMode(app, AlertVibratePrefs.VIBRATE_CONTINUOUS_EMERGENCY);
        push("emergency", "Fire");
        assertEquals(alarm, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, notifications().size());
        // An ordinary push while the emergency is pending adds a second notification and plays no
        // tone.
        push("all", "Door open");
        ShadowLooper.idleMainLooper();
        assertEquals(2, notifications().size());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        ServiceController<EmergencyRepeatForegroundService> sc = runAlarm();
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notify_emergency_repeat_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Idling runs the first chime that onStartCommand posted.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // Profile 2 (four tones) every 2.9 s: chimes at 0, 2.9, ... 26.1 s, ten in all.
        ShadowLooper.idleMainLooper(28, TimeUnit.SECONDS);
        assertEquals(40, ShadowToneGenerator.getPlayedTones().size());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // A saved-list merge with chime-for-new off stops saved-list sound, not the alarm.
        SavedListAlertCoordinator.onMergedRowsReady(app, Collections.singletonList(
                new OfflineMessagesActivity.OfflineRow("paste:a", 1, 0L, "Hub", "", "a", "", 1)));
        assertTrue(vibrator.isVibrating());
        // Destroying the service is what ends the vibration.
        sc.destroy();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void bridgeAckOfLastRuleSyncEmptyAndClearStopTheAlarm() {
        Runnable[] calls = {
            () -> bridge.acknowledgeEmergencyRule("r1"),
            () -> bridge.syncEmergencyPendingJson("[]"),
            bridge::clearEmergencyPendingRules,
        };
        for (Runnable call : calls) {
            // Each call starts from exactly one pending rule, because the previous iteration
            // emptied the set.
            EmergencyPendingPrefs.addPendingRule(app, "r1");
            call.run();
            assertFalse(EmergencyPendingPrefs.hasPending(app));
            // getNextStoppedService takes the entry off the queue, so each iteration checks its
            // own stop.
            assertEquals(alarm, shadowOf(app).getNextStoppedService().getComponent());
        }
    }

    @Test
    public void ensureRestartsWhilePendingAndExpiredEpisodeStops() {
        // With nothing pending, ensure starts no service.
        bridge.ensureEmergencyAlarmRepeat();
        assertEquals(null, shadowOf(app).getNextStartedService());
        EmergencyPendingPrefs.addPendingRule(app, "r1");
        bridge.ensureEmergencyAlarmRepeat();
        assertEquals(alarm, shadowOf(app).getNextStartedService().getComponent());

        episodeStartedMinutesAgo(61);
        // Started with an episode past its cap, the service clears the pending rules and stops
        // itself.
        ServiceController<EmergencyRepeatForegroundService> sc = runAlarm();
        assertFalse(EmergencyPendingPrefs.hasPending(app));
        assertEquals(alarm, shadowOf(app).getNextStoppedService().getComponent());
        sc.destroy();
    }

    @Test
    public void unreadCountIsTheAlarmNotificationNumber() {
        EmergencyPendingPrefs.addPendingRule(app, "r1");
        ServiceController<EmergencyRepeatForegroundService> sc = runAlarm();
        int id = shadowOf(sc.get()).getLastForegroundNotificationId();
        // Each bump raises the number on the alarm's foreground notification; viewing the live
        // board resets it to zero.
        bridge.bumpUnreadEventCount();
        bridge.bumpUnreadEventCount();
        assertEquals(2, notifications().getNotification(id).number);
        bridge.markLiveBoardViewed();
        assertEquals(0, notifications().getNotification(id).number);
        sc.destroy();
    }

    @Test
    public void episodeStartsWithFirstRuleEndsWithLastAndExpiresAfterCap() {
        EmergencyPendingPrefs.addPendingRule(app, "a");
        EmergencyPendingPrefs.addPendingRule(app, "b");
        // Acknowledging one of two rules leaves the episode running.
        EmergencyPendingPrefs.acknowledgeRule(app, "a");
        assertTrue(EmergencyPendingPrefs.hasPending(app));
        assertFalse(EmergencyPendingPrefs.isEpisodeExpired(app));
        // Together with the 61-minute case, this places the cap between 59 and 61 minutes.
        episodeStartedMinutesAgo(59);
        assertFalse(EmergencyPendingPrefs.isEpisodeExpired(app));
        episodeStartedMinutesAgo(61);
        assertTrue(EmergencyPendingPrefs.isEpisodeExpired(app));
        // A new alert after the cap starts a fresh episode without the stale rule.
        EmergencyPendingPrefs.addPendingRule(app, "c");
        assertFalse(EmergencyPendingPrefs.isEpisodeExpired(app));
        // Acknowledging c alone empties the set, so b was dropped when the new episode began.
        EmergencyPendingPrefs.acknowledgeRule(app, "c");
        assertFalse(EmergencyPendingPrefs.hasPending(app));
    }

    @Test
    public void syncReplacesTheSetAndIgnoresBadJson() {
        EmergencyPendingPrefs.addPendingRule(app, "old");
        // The sync replaces "old"; the blank entry is not kept, since acknowledging x alone
        // empties the set below.
        EmergencyPendingPrefs.applySyncJson(app, "[\"x\", \" \"]");
        // Bad JSON leaves the set from the previous sync in place.
        EmergencyPendingPrefs.applySyncJson(app, "not json");
        assertTrue(EmergencyPendingPrefs.hasPending(app));
        EmergencyPendingPrefs.acknowledgeRule(app, "x");
        assertFalse(EmergencyPendingPrefs.hasPending(app));
    }

    @Test
    public void ruleKeyIgnoresCaseAndSpacesButNotText() {
        // Leading and trailing spaces and letter case are normalised in both title and body; a
        // different body text changes the key.
        String k = EmergencyPendingPrefs.ruleKeyFromMessage(" Fire ", "Room 4");
        assertEquals(k, EmergencyPendingPrefs.ruleKeyFromMessage("fire", "ROOM 4 "));
        assertNotEquals(k, EmergencyPendingPrefs.ruleKeyFromMessage("fire", "Room 5"));
    }
}
