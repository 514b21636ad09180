/*
 * Feeds RemoteMessage bundles straight into AirlertFirebaseMessagingService.onMessageReceived and
 * onNewToken. It checks posted notifications: title, text, focus extra and unread number, and
 * gating by chime scope and tier, the nurse-call marker, vibrate-only mode and silence windows.
 * Token registration goes to PortalStub only with a session cookie. The default time zone is
 * captured on construction and restored after each test, because localTimeAbout2am replaces it.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import portalstub.PortalStub;

/** FCM push alerts and token registration through AirlertFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built through Robolectric so the service's onCreate runs before any message arrives.
     */
    private final AirlertFirebaseMessagingService svc =
            Robolectric.buildService(AirlertFirebaseMessagingService.class).create().get();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Delivers a message built the way FCM hands it over: "k", "v" pairs, gcm.n.* for a notification payload. */
    private void push(String... kv) {
        try {
            Thread.sleep(2); // notification ids come from the wall clock
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Bundle b = new Bundle();
        // Arguments are read as key, value pairs. An odd count throws an out-of-bounds exception.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        svc.onMessageReceived(new RemoteMessage(b));
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null", so such a lookup fails by
        // mismatch rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataAndNotificationPayloads_postWithFocusExtraAndUnreadCount() {
        // The padded data_id must be trimmed to "101" in the focus extra.
        push("title", "Room 4", "body", "Pull cord", "data_id", " 101 ");
        // gcm.n.e marks a notification payload. The title comes from gcm.n.title, the data title
        // and body are ignored, and the text is empty with no focus extra.
        push("gcm.n.e", "1", "gcm.n.title", "Bed 7", "title", "ignored", "body", "ignored");
        // With no title the default title is used. Its number, 3, counts the alerts posted so far.
        push("body", "x");
        List<Notification> n = posted();
        assertEquals(3, n.size());
        Notification first = n.stream().filter(x -> title(x).equals("Room 4")).findFirst().get();
        assertEquals("Pull cord", String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("101", shadowOf(first.contentIntent).getSavedIntent()
                .getStringExtra(ChimeNotifier.EXTRA_FOCUS_DATA_ID));
        Notification second = n.stream().filter(x -> title(x).equals("Bed 7")).findFirst().get();
        assertEquals("", String.valueOf(second.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertFalse(shadowOf(second.contentIntent).getSavedIntent().hasExtra(ChimeNotifier.EXTRA_FOCUS_DATA_ID));
        Notification third = n.stream().filter(x -> title(x).equals("Airlert alert")).findFirst().get();
        assertEquals(3, third.number);
    }

    @Test
    public void chimeTierWinsOverTier_underEachScope() {
        ChimeSoundPrefs.setChimeScope(app, ChimeSoundPrefs.SCOPE_EMERGENCY_ONLY);
        // Under emergency-only scope, a non-empty chime_tier of "all" blocks the alert despite the
        // emergency tier.
        push("title", "a", "chime_tier", "all", "tier", "emergency");
        assertEquals(0, posted().size());
        // An empty chime_tier falls back to tier, and " Critical " passes after trimming and
        // ignoring case.
        push("title", "b", "chime_tier", "", "tier", " Critical ");
        assertEquals(1, posted().size());
        ChimeSoundPrefs.setChimeScope(app, ChimeSoundPrefs.SCOPE_EVENTS_ALERTS);
        // Under the events and alerts scope, both an event tier and no tier at all post, for two
        // in total.
        push("title", "c", "tier", "event");
        push("title", "d");
        assertEquals(2, posted().size());
    }

    @Test
    public void nurseCallMarker_keepsEmergencyTierFromRinging() {
        // The marker in the title stops the emergency path. Nothing is left pending and the
        // regular small icon is used.
        push("title", "-NURSE_CALL_UI Room 2", "tier", "emergency");
        assertFalse(EmergencyPendingPrefs.hasPending(app));
        assertEquals(R.drawable.ic_stat_airlert, posted().get(0).getSmallIcon().getResId());
        push("title", "Fall Room 2", "tier", "emergency");
        assertTrue(EmergencyPendingPrefs.hasPending(app));
    }

    @Test
    public void vibrateOnly_pulsesWithoutTone() {
        AlertVibratePrefs.setMode(app, AlertVibratePrefs.VIBRATE_ONLY);
        push("title", "a");
        // Vibration is started from the main looper, so it is idled before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(1, posted().size());
    }

    /** Fixes the local clock near 02:00 so the windows below hold whenever the test runs. */
    private void localTimeAbout2am() {
        long now = System.currentTimeMillis();
        // Shifts local time so that now reads 02:00. For example, at 15:30 UTC, now mod a day is
        // 55,800,000 ms. The offset becomes 7,200,000 minus that, or minus 13.5 h, and 15:30 minus
        // 13:30 gives 02:00. The int cast holds because the offset stays within one day.
        int offset = (int) (2 * 3600_000L - now % 86_400_000L);
        TimeZone.setDefault(new SimpleTimeZone(offset, "T"));
    }

    @Test
    public void silence_durationAndDailyWindows_blockOnlyInside() {
        localTimeAbout2am();
        // At 02:00, 22:00 to 06:00 wraps past midnight and blocks. Equal start and end block all
        // day, and single-digit hours are parsed and block. 09:00 to 17:00 passes, and 03:00 to
        // 01:00 wraps but leaves out 01:00 to 03:00, so it passes.
        String[][] windows = {{"22:00", "06:00", "block"}, {"08:00", "08:00", "block"},
                {"1:00", "3:00", "block"}, {"09:00", "17:00", "pass"}, {"03:00", "01:00", "pass"}};
        int expected = 0;
        for (String[] w : windows) {
            AlertSilencePrefs.setDailyWindow(app, w[0], w[1]);
            push("title", w[0] + w[1]);
            if (w[2].equals("pass")) expected++;
            // expected counts only the passing pushes so far. The last window set, 03:00 to 01:00,
            // passes, so the daily window does not block the pushes below.
            assertEquals(w[0] + "-" + w[1], expected, posted().size());
        }
        // An hour of duration silence blocks the push even though the daily window passes.
        AlertSilencePrefs.setDurationHoursFromNow(app, 1);
        push("title", "x");
        assertEquals(expected, posted().size());
        // Sets the end time to 1 ms after the epoch, long past, so the duration silence has
        // expired and the next push posts.
        app.getSharedPreferences("airlert_alert_silence", 0).edit().putLong("until_ms", 1L).commit();
        push("title", "expired");
        assertEquals(expected + 1, posted().size());
    }

    @Test
    public void newToken_postedWithSessionCookie_401WithoutIsOnlyLogged() throws Exception {
        PortalStub stub = PortalStub.start(18765);
        try {
            CookieManager.getInstance().removeAllCookies(null);
            // Without a session cookie this token is not stored for any user.
            svc.onNewToken("tok-anon");
            String sid = stub.login("nurse1");
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + sid);
            // The padded token is trimmed, and it is stored before onNewToken returns, since the
            // assert follows at once.
            svc.onNewToken(" tok-1 ");
            assertEquals("tok-1", stub.fcmToken("nurse1"));
            assertNull(stub.fcmToken("nurse2"));
        } finally {
            stub.stop();
        }
    }
}
