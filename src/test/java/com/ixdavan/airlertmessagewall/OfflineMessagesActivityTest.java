/*
 * Drives OfflineMessagesActivity under Robolectric against a local PortalStub. Each test seeds a
 * pasted message, marks the network online, signs in by setting a session cookie and then works
 * the screen. The screen is checked for the merged list, search narrowing and tap-to-acknowledge
 * with its post to the portal, then for combo filter persistence across recreation and cloud save
 * and restore of settings. The await helper polls while draining the main looper, and the bodies
 * helper reads what the adapter currently shows.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class OfflineMessagesActivityTest {

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 s in all. Each round idles the main looper
     * so UI callbacks posted by background portal work can run. The final assert fails the test if
     * the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads every adapter item as an OfflineRow and collects its body in list order. The adapter
     * must hold OfflineRow items, or the cast throws.
     */
    private static List<String> bodies(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((OfflineMessagesActivity.OfflineRow) list.getAdapter().getItem(i)).body);
        }
        return out;
    }

    @Test
    public void gateShowsMergedRowsSearchNarrowsAndTapAcksToPortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 2025-03-10 09:18 Europe/London.
        OfflinePastedMessagesStore.append(app, "SMS · +447700900123", 1741598280000L, "09:18", "Pasted fall alert", 0);
        OfflineSavedDataTest.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // The port is fixed and must match the cookie URL below. The finally block stops the stub
        // so the next test can bind the same port.
        PortalStub stub = PortalStub.start(18765);
        try {
            // The cookie carries the session id the stub issued at login, so the activity's portal
            // requests are made as that user.
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + stub.login("nurse1"));
            Intent gate = new Intent(app, OfflineMessagesActivity.class)
                    .putExtra(OfflineMessagesActivity.EXTRA_OFFLINE_GATE, true);
            // setup() runs the activity through create, start and resume, with the gate extra set.
            OfflineMessagesActivity a = Robolectric.buildActivity(OfflineMessagesActivity.class, gate).setup().get();
            ListView list = a.findViewById(R.id.offline_messages_list);
            // Opening online fetches the portal's feed archive.
            await(() -> bodies(list).equals(Arrays.asList(
                    "Bed 7 exit alarm", "Pasted fall alert", "Room 4 nurse call", "Room 2 assistance")));

            ((EditText) a.findViewById(R.id.offline_messages_search)).setText("ward a");
            // The query narrows the four rows to two. The first of the two is the feed row with
            // stable id feed:101, as the next asserts show.
            await(() -> list.getAdapter().getCount() == 2);

            // The view for position 0 is built fresh so the click has a real view. The ack is
            // recorded locally at once, while the post to the portal happens later, hence the
            // await.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue(OfflineSavedAlertsPrefs.isAcknowledged(app, "feed:101"));
            await(() -> stub.acks().size() == 1);
            assertTrue(stub.acks().get(0).contains("Room 4 nurse call"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void comboFilterSurvivesRestart_andCloudSaveRestoreRoundTripsThroughPortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sort time of 1 makes this pasted row older than every portal row.
        OfflinePastedMessagesStore.append(app, "SMS · x", 1L, "then", "Pasted", 0);
        OfflineSavedDataTest.online(app);
        PortalStub stub = PortalStub.start(18765);
        try {
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + stub.login("nurse1"));
            // The controller is kept so this instance can be paused, stopped and destroyed before
            // the second one is built.
            ActivityController<OfflineMessagesActivity> first = Robolectric.buildActivity(OfflineMessagesActivity.class).setup();
            // Four rows means the pasted row plus the three rows of the portal archive.
            await(() -> bodies(first.get().findViewById(R.id.offline_messages_list)).size() == 4);
            // Entries: all+SMS, all feed, Ward A+SMS, Ward A feed only, Ward B+SMS, Ward B feed
            // only, SMS/paste only; the refresh then brings the portal's Ward B rows.
            ((Spinner) first.get().findViewById(R.id.offline_saved_combo_spinner)).setSelection(5);
            // Entry 5 is Ward B feed only, so only the Ward B portal row remains.
            await(() -> bodies(first.get().findViewById(R.id.offline_messages_list)).equals(Arrays.asList("Bed 7 exit alarm")));
            // Destroying and rebuilding the activity acts as a restart, so the selection seen next
            // can only come from stored preferences.
            first.pause().stop().destroy();
            OfflineMessagesActivity a = Robolectric.buildActivity(OfflineMessagesActivity.class).setup().get();
            ListView list = a.findViewById(R.id.offline_messages_list);
            // The restarted spinner sits at 3, the stored mode, which the saved settings below
            // also record, with hub 2.
            assertEquals(3, ((Spinner) a.findViewById(R.id.offline_saved_combo_spinner)).getSelectedItemPosition());

            // Cloud save uploads in the background, so the saved settings are awaited.
            shadowOf(a).clickMenuItem(R.id.action_offline_cloud_save);
            await(() -> stub.savedSettings("nurse1") != null);
            // The assert needs combo_mode and combo_hub adjacent and in this order. A change to
            // the serialised key order breaks it even when both values are right.
            assertTrue(stub.savedSettings("nurse1").contains("\"combo_mode\":3,\"combo_hub\":2"));
            ((Spinner) a.findViewById(R.id.offline_saved_combo_spinner)).setSelection(0);
            await(() -> bodies(list).size() == 4);
            // Replaces the archive with a single Ward A row. The restore must then refetch to show
            // Ward B again.
            OfflineFeedArchiver.store(app, new JSONArray("[{\"data_id\":9,\"hub_id\":1,\"hub_name\":\"Ward A\",\"data\":\"Door open\"}]"));
            // The restored Ward B filter first shows entry 0 over this Ward A archive, keeps the
            // restored choice and refetches the archive for Ward B.
            shadowOf(a).clickMenuItem(R.id.action_offline_cloud_restore);
            await(() -> bodies(list).equals(Arrays.asList("Bed 7 exit alarm")));
            // After the restore the preferences hold mode 3 and hub 2 again, not entry 0 chosen
            // above.
            assertEquals(3, OfflineSavedComboPrefs.getMode(app));
            assertEquals(2, OfflineSavedComboPrefs.getFeedHubFilter(app));

            // A second user who never saved a layout. The restore must report this by toast
            // instead of changing the filter.
            CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + stub.login("nurse2"));
            shadowOf(a).clickMenuItem(R.id.action_offline_cloud_restore);
            await(() -> "No saved layout".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            stub.stop();
        }
    }
}
