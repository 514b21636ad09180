/*
 * Tests SavedListAlertCoordinator and the pieces it starts. These are the chime and heads-up
 * notification for a new row, ack by tapping that notification, and the repeat foreground service
 * that chimes until every row is acked. The seen-id rules keep out-of-scope or acked rows silent,
 * and the SMS and call-log receivers merge again after their delays. Rows reach the coordinator
 * either from the pasted store through onInboxMayHaveChanged or directly through
 * onMergedRowsReady. Tones are counted after idling the main looper.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SavedListAlertsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stops any chime playback still scheduled before the test begins.
        ChimeProfilePlayer.stopAll(app);
        // The chime gap guard counts from uptime 0; a real device is never this fresh.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Chimes for new rows are off unless enabled. Every test here relies on them.
        OfflineSavedAlertsPrefs.setChimeForNewEnabled(app, true);
    }

    private static OfflineMessagesActivity.OfflineRow row(String id, long sort) {
        // Stable id, hub 1 and empty body, with sort as the last argument. A higher sort is newer,
        // so paste:b ranks above paste:a.
        return new OfflineMessagesActivity.OfflineRow(id, 1, 0L, "Hub", "", id, "", sort);
    }

    private int tones() {
        // Idles the main looper first so scheduled tones play before they are counted.
        ShadowLooper.idleMainLooper();
        return ShadowToneGenerator.getPlayedTones().size();
    }

    private Notification headsUp() {
        // The heads-up notification has a fixed id. The lookup returns null once it is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(ChimeNotifier.NOTIFICATION_ID_SAVED_LIST_HEADSUP);
    }

    /** The first merge only records; then a new pasted row arrives with the app in the background. */
    private void newRowInBackground() {
        OfflinePastedMessagesStore.append(app, "Hub", 1000L, "", "Old", 0);
        // The first merge records the existing row as seen without chiming. Only the later row
        // counts as new.
        SavedListAlertCoordinator.onInboxMayHaveChanged(app);
        assertEquals(0, tones());
        assertEquals(1, OfflineSavedAlertsPrefs.getSeenIds(app).size());
        OfflinePastedMessagesStore.append(app, "Hub", 2000L, "", "Fall in room 4", 0);
        SavedListAlertCoordinator.onInboxMayHaveChanged(app);
    }

    @Test
    public void newRowChimesAndShowsHeadsUpInBackground() {
        newRowInBackground();
        assertTrue(tones() > 0);
        assertEquals("Fall in room 4", headsUp().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void headsUpTapAcknowledgesTheRow() {
        newRowInBackground();
        Intent tap = shadowOf(headsUp().contentIntent).getSavedIntent();
        // The receiver is called directly with the notification's saved intent. It must ack the
        // newest merged row and cancel the heads-up.
        new SavedListNotifyAckReceiver().onReceive(app, tap);
        String newest = OfflineMergedRows.load(app).get(0).stableId;
        assertEquals(Collections.singleton(newest), OfflineSavedAlertsPrefs.getAckIds(app));
        assertNull(headsUp());
    }

    @Test
    public void repeatServiceChimesUntilEveryRowIsAcked() {
        OfflineSavedAlertsPrefs.setRepeatUntilAck(app, true);
        List<OfflineMessagesActivity.OfflineRow> rows = Arrays.asList(row("paste:b", 2), row("paste:a", 1));
        SavedListAlertCoordinator.onMergedRowsReady(app, rows);
        // The repeat tracks the newest unacked row, here the one with the higher sort.
        assertEquals("paste:b", OfflineSavedAlertsPrefs.getRepeatNewestStableId(app));
        // The coordinator asked to start the repeat service. The test builds the service from that
        // same intent.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<SavedListRepeatForegroundService> sc =
                Robolectric.buildService(SavedListRepeatForegroundService.class, start).create().startCommand(0, 1);
        assertTrue(SavedListRepeatForegroundService.isRunning());
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notify_saved_repeat_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the foreground notification sends a broadcast rather than opening a screen.
        assertTrue(shadowOf(n.contentIntent).isBroadcastIntent());
        // Profile 2 (four tones) every 2.4 s, first after one delay: chimes at 2.4 ... 9.6 s.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // Four chimes of four tones give 16. The next chime, at 12 s, falls outside the 11 s
        // idled.
        assertEquals(16, ShadowToneGenerator.getPlayedTones().size());

        // Acking the newest row moves the repeat to the next unacked row. Acking the last one
        // clears it and stops the service.
        OfflineSavedAlertsPrefs.acknowledge(app, Collections.singleton("paste:b"));
        SavedListAlertCoordinator.onMergedRowsReady(app, rows);
        assertEquals("paste:a", OfflineSavedAlertsPrefs.getRepeatNewestStableId(app));
        OfflineSavedAlertsPrefs.acknowledge(app, Collections.singleton("paste:a"));
        SavedListAlertCoordinator.onMergedRowsReady(app, rows);
        assertNull(OfflineSavedAlertsPrefs.getRepeatNewestStableId(app));
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        sc.destroy();
        // isRunning turns false only once the service is destroyed.
        assertFalse(SavedListRepeatForegroundService.isRunning());
    }

    @Test
    public void newRowsOutOfScopeOrAckedNeverChime() {
        OfflineMessagesActivity.OfflineRow old = row("paste:old", 1);
        List<OfflineMessagesActivity.OfflineRow> later =
                Arrays.asList(row("feed:9", 3), row("paste:acked", 2), old);
        // The first call marks only the old row as seen.
        SavedListAlertCoordinator.onMergedRowsReady(app, Collections.singletonList(old));
        // Mode 4 leaves out feed:9, and paste:acked is already acked, so the next merge chimes
        // nothing but still records both as seen.
        OfflineSavedComboPrefs.setModeAndHub(app, 4, -1); // SMS and paste only
        OfflineSavedAlertsPrefs.acknowledge(app, Collections.singleton("paste:acked"));
        SavedListAlertCoordinator.onMergedRowsReady(app, later);
        OfflineSavedComboPrefs.setModeAndHub(app, 0, -1); // widening the scope replays nothing
        // feed:9 was recorded as seen while out of scope, so it does not chime now. The seen set
        // holds old, feed:9 and paste:acked.
        SavedListAlertCoordinator.onMergedRowsReady(app, later);
        assertEquals(0, tones());
        assertEquals(3, OfflineSavedAlertsPrefs.getSeenIds(app).size());
    }

    @Test
    public void smsAndCallReceiversRemergeAfterTheirDelays() {
        // Both providers are queried only with these permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        OfflineSmsPrefs.setMergeEnabled(app, true);
        OfflineCallLogPrefs.setMergeEnabled(app, true);
        OfflineSmsPrefs.setSenderNumbersRaw(app, Collections.singletonList("07700900123"));
        OfflinePastedMessagesStore.append(app, "Hub", 1000L, "", "Old", 0);
        SavedListAlertCoordinator.onInboxMayHaveChanged(app);

        // Values are in the order of the projection the app requests. A change to that projection
        // needs this array changed to match.
        ShadowContentResolver.registerProviderInternal("sms",
                provider(new Object[] {7L, "+447700900123", "Help", 5000L}));
        new SmsForSavedMessagesReceiver().onReceive(app, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // Nothing is merged at 800 ms but it is at 900 ms, so the SMS re-merge delay lies between
        // the two. The SMS id 7 becomes stable id sms:7.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertFalse(OfflineSavedAlertsPrefs.getSeenIds(app).contains("sms:7"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(OfflineSavedAlertsPrefs.getSeenIds(app).contains("sms:7"));
        assertTrue(tones() > 0);

        ShadowContentResolver.registerProviderInternal("call_log",
                provider(new Object[] {3L, "07700900123", null, 6000L, 0L, CallLog.Calls.MISSED_TYPE}));
        // Only the idle phone state triggers the merge, which lands between 1300 and 1400 ms
        // later.
        new CallForSavedMessagesReceiver().onReceive(app,
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertFalse(OfflineSavedAlertsPrefs.getSeenIds(app).contains("sms:-3"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(OfflineSavedAlertsPrefs.getSeenIds(app).contains("sms:-3"));
    }

    /** A provider answering every query with one row in the projection's order. */
    private static ContentProvider provider(Object[] values) {
        return new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Ignores the URI, selection and order, and answers any query with the one row.
            // MatrixCursor.addRow needs exactly as many values as the projection has columns.
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                c.addRow(values);
                return c;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
    }
}
