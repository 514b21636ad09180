/*
 * Runs the app's background portal clients against PortalStub on a fixed local port. setUp
 * redirects System.out into a buffer before starting the stub, and marks the network online with
 * no cookies. pings() can then count the keepalive request lines that appear in that output, and
 * tearDown stops the stub and restores standard output. Each test signs in by cookie and calls the
 * poller, archiver, keepalive or kiosk helpers, checking notifications, stored archive JSON, ping
 * counts or injected scripts.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import portalstub.PortalStub;

/** Portal feed polling, the offline feed archive, the session keep-alive and the wall check. */
@RunWith(RobolectricTestRunner.class)
public class PortalFeedTest {

    private static final String BASE = "http://127.0.0.1:18765/";
    /**
     * The exact output line a keepalive request is expected to produce: method, path, user and
     * status.
     */
    private static final String PING_LOG = "GET /iot_live/live_board.php nurse1 200";

    private PortalStub portal;
    private Application app;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        out = System.out;
        // Autoflush is on, so each printed line reaches the buffer before pings() reads it.
        System.setOut(new PrintStream(log, true));
        portal = PortalStub.start(18765);
        // Starts every test signed out. The null means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
        app = RuntimeEnvironment.getApplication();
        OfflineSavedDataTest.online(app);
    }

    @After
    public void tearDown() {
        portal.stop();
        System.setOut(out);
    }

    private void signIn(String sid) {
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=" + sid);
    }

    /**
     * Same 5 s budget as the activity test's helper, but it idles before sleeping.
     */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private int pings() {
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of matches
        // even when the output ends with one. For example, "a P b P" splits into three pieces,
        // giving 2.
        return log.toString().split(PING_LOG, -1).length - 1;
    }

    @Test
    public void feedPollAlertsNewRowsOnceAndFirstPollOnlySetsCursor() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        SessionPrefs prefs = new SessionPrefs(app);
        // pollOnce finishes before returning, so its effects are asserted straight away.
        FeedPoller.pollOnce(app); // no session cookie: nothing
        assertEquals(0L, prefs.getFeedPollCursor());
        signIn(portal.login("nurse1"));
        // With cursor 0 the poll only moves the cursor past existing rows. It posts nothing, so a
        // backlog never floods notifications.
        FeedPoller.pollOnce(app); // cursor 0 (first poll / after sign-out): no alerts
        assertTrue(prefs.getFeedPollCursor() > 0L);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        String row = "{\"hub_id\":1,\"hub_name\":\"Ward A\",\"timestamp\":\"2026-01-02 10:00:00\",\"data\":";
        long id = portal.addFeedRow(row + "\"Room 9 call\"}");
        FeedPoller.pollOnce(app);
        // This row shares the cursor's second, yet it must still alert. The extra poll after it
        // must not alert either row again, which leaves exactly two notifications.
        portal.addFeedRow(row + "\"Room 8 call\"}"); // the same second as the cursor
        FeedPoller.pollOnce(app);
        FeedPoller.pollOnce(app);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        List<String> focus = new ArrayList<>();
        for (Notification n : shown) {
            // Each notification's tap intent carries the feed row's data id as the focus extra.
            focus.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(ChimeNotifier.EXTRA_FOCUS_DATA_ID));
        }
        assertTrue(focus.contains(String.valueOf(id)));
        // Polling also writes new rows into the offline archive.
        assertTrue(OfflineFeedArchiver.snapshotJson(app).contains("Room 9 call"));
    }

    @Test
    public void archiveRefreshStoresFilteredRowsAndKeepsThemOnFailure() throws Exception {
        signIn(portal.login("nurse1"));
        // Mode 2 with hub 2 makes the refresh keep only hub 2 rows. Of the portal's feed, only
        // data id 102 survives.
        OfflineSavedComboPrefs.setModeAndHub(app, 2, 2);
        AtomicInteger done = new AtomicInteger();
        // The callback counts completions. The second await expects it to run on failure as well.
        OfflineFeedArchiver.refreshAsync(app, done::incrementAndGet);
        await(() -> done.get() == 1);
        List<OfflineMessagesActivity.OfflineRow> rows = OfflineFeedArchiver.loadArchivedRows(app);
        assertEquals(1, rows.size());
        assertEquals(102L, rows.get(0).feedDataId);

        String before = OfflineFeedArchiver.snapshotJson(app);
        // On failure the stored archive JSON must stay exactly as before.
        signIn("expired"); // the portal answers 401
        OfflineFeedArchiver.refreshAsync(app, done::incrementAndGet);
        await(() -> done.get() == 2);
        assertEquals(before, OfflineFeedArchiver.snapshotJson(app));
    }

    @Test
    public void keepaliveAndScreenOnPingPortalWithSession() throws Exception {
        signIn(portal.login("nurse1"));
        SessionKeepalive.pingOnce(app);
        await(() -> pings() == 1);
        // The screen-on broadcast must trigger a second ping through whatever receiver the app has
        // registered.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> pings() == 2);
    }

    @Test
    public void wallCheckAndKioskScriptsOnlyOnWallPages() {
        String[] codes = {"", "ncd_wall", "gnc_wall"};
        // Case differs between the URL and the code, so the wall check ignores case. The empty
        // code in the list must not make every page match.
        assertTrue(KioskHelper.isNcdOrGnc(BASE + "iot_live/NCD_Wall.html", codes));
        assertFalse(KioskHelper.isNcdOrGnc(BASE + "iot_live/live_board.php", codes));
        assertFalse(KioskHelper.isNcdOrGnc(null, codes));

        List<String> js = new ArrayList<>();
        // Overrides evaluateJavascript to record each script instead of running it.
        WebView wv = new WebView(app) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> cb) {
                js.add(script);
            }
        };
        KioskViewportFit.injectIfKiosk(app, wv, BASE + "iot_live/live_board.php", codes);
        assertTrue(js.isEmpty());
        KioskViewportFit.injectIfKiosk(app, wv, BASE + "iot_live/gnc_wall.html", codes);
        // A wall page gets two scripts in order: the viewport fit, then one handling the context
        // menu.
        assertEquals(2, js.size());
        assertTrue(js.get(0).contains("viewport"));
        assertTrue(js.get(1).contains("contextmenu"));
    }
}
