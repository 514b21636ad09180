package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portalstub.PortalStub;

/** AirlertVersionCheck.runIfOlder against the stand-in's release file. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * One minute in milliseconds, used for backdating timestamps.
     */
    private static final long MIN = 60_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("airlert_version_check", 0);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private PortalStub stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
        // Cleared so that a later test's stub falls back to the default data folder.
        System.clearProperty("portalstub.dir");
    }

    private void portal(String releaseCode) throws Exception {
        // Null keeps the release.properties of the default folder.
        if (releaseCode != null) {
            Path dir = tmp.newFolder().toPath();
            // The downloads link uses the same port as the stub started below.
            Files.writeString(dir.resolve("release.properties"), "latest_version_code=" + releaseCode
                    + "\ndownloads_page_url=http://127.0.0.1:18765/downloads.html\n");
            // This must be set before start, because PortalStub reads the folder once, when it is
            // built.
            System.setProperty("portalstub.dir", dir.toString());
        }
        stub = PortalStub.start(18765);
        // Without this, Robolectric's default network has no internet, as the offline test shows.
        OfflineSavedDataTest.online(app);
    }

    /** Runs a check with the last attempt agoMs back, waits for its answer; returns dialogs shown so far. */
    private int check(long agoMs) throws Exception {
        // Removing last_error lets the loop below tell a fresh answer from an old one.
        prefs.edit().putLong("last_attempt_at_ms", System.currentTimeMillis() - agoMs)
                .remove("last_success_at_ms").remove("last_error").commit();
        AirlertVersionCheck.runIfOlder(activity);
        // Polls every 20 ms for at most 150 tries, about 3 s. last_error is written on success
        // (empty) as well as on failure.
        for (int i = 0; i < 150 && !prefs.contains("last_error"); i++) Thread.sleep(20);
        // The extra wait and the idle let any dialog the check posts to the main looper appear
        // before counting.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts every dialog shown since the test began, so later calls return running totals.
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void newerRelease_dialogWithDownloads_rateLimited_notRepeatedWithin12Hours() throws Exception {
        portal("25");
        // A last attempt 6 minutes back is old enough for a new check, and 25 is newer than this
        // build.
        assertEquals(1, check(6 * MIN));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_available_title), shadowOf(d).getTitle());
        // Only the presence of the neutral button is checked, not what it does.
        assertNotNull(d.getButton(AlertDialog.BUTTON_NEUTRAL));

        long recent = System.currentTimeMillis() - 4 * MIN;
        prefs.edit().putLong("last_attempt_at_ms", recent).commit();
        // Four minutes back is too recent: the call returns without a new attempt, so the stored
        // time is unchanged.
        AirlertVersionCheck.runIfOlder(activity);
        assertEquals(recent, prefs.getLong("last_attempt_at_ms", 0));

        // The check runs and succeeds (last_error is empty) but shows no second dialog, because
        // the first prompt was only moments ago.
        assertEquals(1, check(6 * MIN));
        assertEquals("", prefs.getString("last_error", null));
        // With the last prompt 13 hours back, past the 12-hour quiet period, the same release
        // prompts again.
        prefs.edit().putLong("last_prompt_at_ms", System.currentTimeMillis() - 13 * 60 * MIN).commit();
        assertEquals(2, check(6 * MIN));
    }

    @Test
    public void sameRelease_noDialog_snapshotUpToDate() throws Exception {
        portal(null); // stubs/release.properties advertises 24, this build's code
        // Equal version codes show no dialog.
        assertEquals(0, check(6 * MIN));
        JSONObject s = AirlertVersionCheck.snapshotJson(app);
        // Installed and latest are both 24, so update_available is false.
        assertEquals(24, s.getInt("installed_version_code"));
        assertEquals(24, s.getInt("latest_version_code"));
        assertEquals("1.4.19", s.getString("latest_version_name"));
        assertFalse(s.getBoolean("update_available"));
        assertEquals("http://127.0.0.1:18765/downloads.html", s.getString("downloads_page_url"));
        assertEquals("", s.getString("last_error"));
    }

    @Test
    public void offline_retriesAfterAMinute_recordsOfflineInSnapshot() throws Exception {
        assertEquals(0, check(2 * MIN)); // Robolectric's default network has no internet
        JSONObject s = AirlertVersionCheck.snapshotJson(app);
        assertEquals("offline", s.getString("last_error"));
        // Nothing was fetched, so the latest code stays at -1.
        assertEquals(-1, s.getInt("latest_version_code"));
        assertFalse(s.getBoolean("update_available"));
    }
}
