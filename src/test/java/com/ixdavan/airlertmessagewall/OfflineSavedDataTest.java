/*
 * Exercises the offline saved-message helpers directly through their static methods and
 * preferences. Covered are sender number matching, combo modes and the hub filter they set, the
 * ignore list and legacy hub-filter migration. Also covered are the order and de-duplication of
 * merged rows, the pending ack queue and its flush against a portal, and launch statistics. The
 * shared ROWS fixture includes a null entry that every policy must drop. The online helper is also
 * called from the other test classes before any connected code path.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import portalstub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class OfflineSavedDataTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /** Validated internet on the active network (none by default). */
    static void online(Context c) {
        // Sets capabilities only on the current active network. Both INTERNET and VALIDATED are
        // added so a check for either one or both sees a usable network.
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The stable id goes first and the hub second. Every other field is fixed, so only id and hub
     * can sway the policies under test.
     */
    private static OfflineMessagesActivity.OfflineRow row(String id, int hub) {
        return new OfflineMessagesActivity.OfflineRow(id, hub, 0L, "H", "", id, id, 0L);
    }

    /**
     * Index 3 is null, and no expected result contains it, so applyCombo and apply must skip null
     * rows. paste:x has hub 1 but is not a feed row.
     */
    private static final List<OfflineMessagesActivity.OfflineRow> ROWS = Arrays.asList(
            row("feed:1", 1), row("feed:2", 2), row("sms:5", 0), null, row("paste:x", 1));

    /**
     * Joins stable ids with single spaces and no leading space, for example "feed:1 feed:2".
     */
    private static String ids(List<OfflineMessagesActivity.OfflineRow> rows) {
        StringBuilder b = new StringBuilder();
        for (OfflineMessagesActivity.OfflineRow r : rows) b.append(b.length() > 0 ? " " : "").append(r.stableId);
        return b.toString();
    }

    @Test
    public void senderMatchesByDigitsAcrossInternationalAndNationalForms() {
        // The third configured entry is empty. The blank caller checked below must not match it.
        OfflineSmsPrefs.setSenderNumbersRaw(c, Arrays.asList("+44 7700 900123", "07700 900999", ""));
        // A national number with a leading 0 must match the configured international form. The
        // next line does the same with a 00 prefix, so matching compares digits after the country
        // and trunk prefixes.
        assertTrue(OfflineSmsPrefs.matchesAnySender(c, "07700900123"));
        assertTrue(OfflineSmsPrefs.matchesAnySender(c, "0044 7700 900123"));
        assertTrue(OfflineSmsPrefs.matchesAnySender(c, "+447700900999"));
        // A number differing only in its last digit is rejected, so matching is on the whole
        // number, not a prefix.
        assertFalse(OfflineSmsPrefs.matchesAnySender(c, "07700900124"));
        assertFalse(OfflineSmsPrefs.matchesAnySender(c, " "));
        assertFalse(OfflineSmsPrefs.matchesAnySender(c, null));
    }

    @Test
    public void comboModesPickRowsAndSteerTheFeedHubFilter() {
        // The modes are 0 all rows, 1 feed rows only, 2 hub feed plus SMS and paste, 3 hub feed
        // only, and 4 SMS and paste only. With hub 1, feed:2 drops out of modes 2 and 3. paste:x
        // is kept out of modes 1 and 3 despite hub 1, so feed rows are told apart by id, not hub.
        String[] want = {"feed:1 feed:2 sms:5 paste:x", "feed:1 feed:2", "feed:1 sms:5 paste:x", "feed:1", "sms:5 paste:x"};
        for (int mode = 0; mode <= 4; mode++) {
            OfflineSavedComboPrefs.setModeAndHub(c, mode, 1);
            assertEquals("mode " + mode, want[mode], ids(SavedMessagesPolicy.applyCombo(c, ROWS)));
            // Only the two hub modes set the feed hub filter to the chosen hub. All other modes
            // leave it at -1.
            assertEquals(mode == 2 || mode == 3 ? 1 : -1, OfflineSavedComboPrefs.getFeedHubFilter(c));
        }
    }

    @Test
    public void ignoredRowsAreHiddenUntilCleared() {
        // Ignoring works by stable id. apply also drops the null row from ROWS.
        OfflineSavedIgnorePrefs.addIgnored(c, "feed:2");
        assertEquals("feed:1 sms:5 paste:x", ids(SavedMessagesPolicy.apply(c, ROWS)));
        OfflineSavedIgnorePrefs.clearAll(c);
        assertEquals("feed:1 feed:2 sms:5 paste:x", ids(SavedMessagesPolicy.apply(c, ROWS)));
    }

    @Test
    public void legacyFeedHubFilterBecomesHubModeOnce() {
        // Writes the legacy key straight into the combo preferences file, where 0 is private mode.
        // Migration turns hub 5 into mode 2 with hub 5.
        c.getSharedPreferences("airlert_offline_saved_combo", 0).edit().putInt("feed_hub_filter", 5).commit();
        OfflineSavedComboPrefs.migrateFromLegacyHubFilterIfNeeded(c);
        assertEquals(2, OfflineSavedComboPrefs.getMode(c));
        assertEquals(5, OfflineSavedComboPrefs.getHubForHubModes(c));
        // The second run finds no mode key yet yields mode 0, so the legacy value is not applied
        // again.
        c.getSharedPreferences("airlert_offline_saved_combo", 0).edit().remove("mode").commit();
        OfflineSavedComboPrefs.migrateFromLegacyHubFilterIfNeeded(c);
        assertEquals(0, OfflineSavedComboPrefs.getMode(c));
    }

    @Test
    public void mergedRowsAreNewestFirstWithOneRowPerStableId() throws Exception {
        // data_id 101 appears twice. Only one "old" row is expected, so duplicates collapse by
        // stable id.
        OfflineFeedArchiver.store(c, new JSONArray("["
                + "{\"data_id\":101,\"hub_id\":1,\"data\":\"old\",\"timestamp\":\"2025-03-10 09:15:00\"},"
                + "{\"data_id\":102,\"hub_id\":2,\"data\":\"new\",\"timestamp\":\"2025-03-10 09:20:00\"},"
                + "{\"data_id\":101,\"hub_id\":1,\"data\":\"old\",\"timestamp\":\"2025-03-10 09:15:00\"}]"));
        // 2025-03-10 09:18 Europe/London (GMT).
        OfflinePastedMessagesStore.append(c, "SMS", 1741598280000L, "09:18", "pasted", 0);
        List<String> bodies = new ArrayList<>();
        for (OfflineMessagesActivity.OfflineRow r : OfflineMergedRows.load(c)) bodies.add(r.body);
        // Newest first: the 09:20 feed row, then the pasted row sorted by its millis, then the
        // 09:15 feed row.
        assertEquals(Arrays.asList("new", "pasted", "old"), bodies);
        // loadLocalOnly leaves out the feed archive, so only the pasted row counts.
        assertEquals(1, OfflineMergedRows.loadLocalOnly(c).size());
    }

    @Test
    public void ackQueueKeepsOneEntryPerIdAndFlushKeepsOnlyUndelivered() throws Exception {
        OfflinePendingHubAckStore.enqueue(c, 1, "feed:101", "Ward A", "first", "09:15", 101);
        // Enqueuing the same stable id again replaces the earlier entry in its place. The queue
        // stays at two, and entry 0 carries the newer text.
        OfflinePendingHubAckStore.enqueue(c, 1, "feed:101", "Ward A", "Room 4 call", "09:15", 101);
        OfflinePendingHubAckStore.enqueue(c, 0, "sms:5", "SMS", "text", "09:16", 0);
        List<OfflinePendingHubAckStore.PendingHubAck> q = OfflinePendingHubAckStore.loadAll(c);
        assertEquals(2, q.size());
        assertEquals("Room 4 call", q.get(0).origMsg);

        online(c);
        PortalStub stub = PortalStub.start(18765);
        try {
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + stub.login("nurse1"));
            // The flush posts only the feed ack. The SMS ack, with hub 0 and data id 0, stays
            // queued, as checked after the stub stops.
            PortalNurseUiLogClient.flushPendingAcks(c);
            assertEquals(1, stub.acks().size());
            // The original data id is sent as a JSON string, not a number.
            assertTrue(stub.acks().get(0).contains("\"orig_data_id\":\"101\""));
            // An ack with no responder number is posted all the same.
            PortalNurseUiLogClient.postOrQueue(c, 2, "feed:102", "Ward B", "Bed 7", "09:20", 102, null, false);
            for (int i = 0; i < 250 && stub.acks().size() < 2; i++) Thread.sleep(20);
            assertEquals(2, stub.acks().size());
        } finally {
            stub.stop();
        }
        q = OfflinePendingHubAckStore.loadAll(c);
        assertEquals(1, q.size());
        assertEquals("sms:5", q.get(0).stableId);
        assertEquals(0L, q.get(0).origDataId);
    }

    @Test
    public void ackQueuedWhileAFlushPostsStaysQueued() throws Exception {
        OfflinePendingHubAckStore.enqueue(c, 1, "feed:101", "Ward A", "Room 4 call", "09:15", 101);
        online(c);
        // A portal that takes each ack while the app queues another one.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        portal.createContext("/", ex -> {
            // Runs during the POST, so a new ack lands in the queue while the flush is under way.
            // The flush must remove only what it delivered, not rewrite the queue from its earlier
            // snapshot.
            OfflinePendingHubAckStore.enqueue(c, 2, "feed:102", "Ward B", "Bed 7", "09:20", 102);
            // A success reply like the portal's. The handler ignores the request and the cookie
            // value, so any session id works.
            byte[] b = "{\"success\":true,\"data_ids\":[1]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        portal.start();
        try {
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=s1");
            PortalNurseUiLogClient.flushPendingAcks(c);
        } finally {
            // stop(0) frees the port at once for the next test.
            portal.stop(0);
        }
        List<OfflinePendingHubAckStore.PendingHubAck> q = OfflinePendingHubAckStore.loadAll(c);
        assertEquals(1, q.size());
        assertEquals("feed:102", q.get(0).stableId);
    }

    @Test
    public void launchStatsCountOnlyTheLastSevenDays() throws Exception {
        // Eight days back is outside the seven-day window. With no recent opens the percentage is
        // 0, not a division by zero.
        long old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        c.getSharedPreferences("airlert_offline_launch_stats", 0).edit()
                .putString("opens_json", "[{\"t\":" + old + ",\"off\":true}]").commit();
        assertEquals(0, OfflineLaunchStats.offlineOpenPercentLast7Days(c));
        OfflineLaunchStats.recordMainOpen(c, true);
        OfflineLaunchStats.recordMainOpen(c, false);
        OfflineLaunchStats.recordMainOpen(c, false);
        assertEquals(3, OfflineLaunchStats.totalOpensLast7Days(c));
        assertEquals(1, OfflineLaunchStats.offlineOpensLast7Days(c));
        // One offline open out of three recent opens gives 33.
        assertEquals(33, OfflineLaunchStats.offlineOpenPercentLast7Days(c));
    }
}
