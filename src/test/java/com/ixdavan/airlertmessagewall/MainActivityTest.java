/*
 * Robolectric tests of MainActivity and its WebView: start URL choice, login autofill and
 * auto-submit limits, sign-out relogin offers, wall pages with kiosk scripts and the session
 * service, the update dialog, offline gating, intents from the gate and notifications, menu
 * dialogs and screens, and bridge callbacks for permissions and backup files. Page loads are
 * simulated by calling the WebViewClient's onPageFinished directly and idling the main looper.
 * Results are read back as the shadow WebView's last loaded URL or last evaluated JavaScript.
 * Preference flags are written before launch so that first-run dialogs appear only where a test
 * wants them.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same host and port that PortalStub.start uses, so cookies set for BASE and the activity's
     * requests reach the running PortalStub.
     */
    private static final String BASE = "http://127.0.0.1:18765";
    private static final String BOARD = BASE + "/iot_live/live_board.php";
    private static final String LOGIN = BASE + "/login.php";
    private static final String SAVED = BASE + "/iot_live/saved-messages.html";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub stub;

    /**
     * Clearing the property keeps a PortalStub in a later test from reading this test's temporary
     * release folder.
     */
    @After
    public void tearDown() {
        if (stub != null) stub.stop();
        System.clearProperty("portalstub.dir");
    }

    private ActivityController<MainActivity> controller(Intent intent) {
        // Readiness walkthrough and guard prompt already seen, so no dialog stands in the way.
        app.getSharedPreferences("airlert_alert_readiness", 0).edit().putBoolean("onboarding_v1_done", true).commit();
        // Both flags must be written before setup(); otherwise onCreate shows the walkthrough or
        // guard prompt, and dialog() would return that instead of the dialog under test.
        app.getSharedPreferences("airlert_background_guard", 0).edit().putBoolean("prompt_shown_v1", true).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity launch(Intent intent) {
        return controller(intent).get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    /**
     * Only loadUrl calls change this; evaluateJavascript is tracked separately by lastJs.
     */
    private static String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private static String lastJs(Activity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /**
     * Idling afterwards lets work the client posts to the main thread, such as dialogs or script
     * injection, finish before the asserts.
     */
    private static void finish(Activity a, String url) {
        client(a).onPageFinished(web(a), url);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent dialog ever shown, which may be an older one; it is null only when
     * none has been shown yet, which the update test's polling loop relies on.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The menu tests pick children of this custom view by index, so they depend on its layout
     * order.
     */
    private static LinearLayout dialogBox() {
        return (LinearLayout) shadowOf(dialog()).getView();
    }

    @Test
    public void startUrl_cacheBustOnNewVersion_thenLastPage_thenBoard_thenExtraPath() {
        SessionPrefs s = new SessionPrefs(app);
        // The saved last page is SAVED; the false argument is passed to saveWebState as is.
        s.saveWebState(SAVED, false);
        MainActivity first = launch(new Intent());
        // A new app version loads the last page cache-busted and drops it as the saved page.
        assertTrue(url(first).startsWith(SAVED + "?_apkvc="));
        assertNull(s.getLastUrl());
        WebView wv = web(first);
        assertTrue(wv.getSettings().getJavaScriptEnabled() && wv.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(wv).getJavascriptInterface("AirlertAndroid") instanceof AirlertJavascriptBridge);

        // Finishing SAVED stores it again as the last page; the next launch loads it without the
        // cache-bust query because the version has already been seen.
        finish(first, SAVED);
        assertEquals(SAVED, url(launch(new Intent())));
        // With no last page, the board is the fallback start URL.
        s.clearLastUrlForWebAssetRefresh();
        assertEquals(BOARD, url(launch(new Intent())));
        // The path extra is appended to BASE and wins over the board.
        assertEquals(BASE + "/iot_live/gnc_wall.html",
                url(launch(new Intent().putExtra("airlert_open_portal_path", "/iot_live/gnc_wall.html"))));
    }

    @Test
    public void loginForm_filledAndSubmittedWithRememberedCredentials_valuesQuoted() {
        // The password holds a quote and the text __ARGS__ to check that values go into the script
        // as escaped string literals without changing the script around them.
        new SessionPrefs(app).rememberLoginPassword("nurse1", "al\"__ARGS__");
        MainActivity a = launch(new Intent());
        finish(a, LOGIN);
        String js = lastJs(a);
        assertTrue(js.contains("input[type=password]"));
        // The third argument is true when the form is also submitted, and false when it is only
        // filled.
        assertTrue(js.contains("(\"nurse1\",\"al\\\"__ARGS__\",true)"));
    }

    @Test
    public void loginAutoSubmit_fiveAWindow_restartsAfterSignedInPage() throws Exception {
        stub = PortalStub.start(18765);
        new SessionPrefs(app).rememberLoginPassword("nurse1", "alert123");
        MainActivity a = launch(new Intent());
        // Five login pages in a row are each auto-submitted; the sixth is only filled, which stops
        // endless submit loops with a bad password.
        for (int i = 0; i < 5; i++) {
            finish(a, LOGIN);
            assertTrue(lastJs(a).contains(",true)"));
        }
        finish(a, LOGIN);
        assertTrue(lastJs(a).contains("(\"nurse1\",\"alert123\",false)"));
        // A real session cookie makes the BOARD finish count as a signed-in page, which resets the
        // window so the next login page submits again.
        CookieManager.getInstance().setCookie(BASE + "/", "PHPSESSID=" + stub.login("nurse1"));
        finish(a, BOARD);
        finish(a, LOGIN);
        assertTrue(lastJs(a).contains(",true)"));

        // Signing in by hand after a sign-out (relogin offer dismissed) ends the sign-out state.
        finish(a, BASE + "/logout.php");
        // Dismissing the relogin offer leaves the sign-out pending until the manual sign-in is
        // seen on the board.
        dialog().dismiss();
        finish(a, LOGIN);
        finish(a, BOARD);
        SessionPrefs s = new SessionPrefs(app);
        assertFalse(s.isSignOutPending());
        assertEquals(BOARD, s.getLastUrl());
    }

    @Test
    public void signOut_offersRelogin_useSavedFillsWithoutSubmit_otherLeavesFormEmpty() {
        SessionPrefs s = new SessionPrefs(app);
        s.rememberLoginPassword("nurse1", "alert123");
        MainActivity a = launch(new Intent());
        a.onSignedOut("page"); // JavaScript sign-out is not trusted by default
        // The sign-out from page JavaScript is ignored, so nothing is pending.
        assertFalse(s.isSignOutPending());

        // Finishing logout.php marks sign-out pending, clears the saved last URL and shows the
        // relogin offer.
        finish(a, BASE + "/logout.php");
        assertTrue(s.isSignOutPending());
        assertNull(s.getLastUrl());
        assertEquals(a.getString(R.string.relogin_title), shadowOf(dialog()).getTitle());
        // The positive button loads the login page, which is then filled without submitting
        // (false).
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LOGIN, url(a));
        finish(a, LOGIN);
        assertTrue(lastJs(a).contains("(\"nurse1\",\"alert123\",false)"));

        finish(a, BASE + "/logout.php");
        // The negative button turns off further offers.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(s.shouldOfferRelogin());
        // Marker script: if the next login page injected any autofill, lastJs would no longer be
        // "marker".
        web(a).evaluateJavascript("marker", null);
        finish(a, LOGIN);
        assertEquals("marker", lastJs(a));
    }

    @Test
    public void wallPage_startsSessionServiceAndGetsKioskScripts_boardStopsIt() throws Exception {
        MainActivity a = launch(new Intent());
        // A wall page starts NcdGncSessionService, injects exactly the strict kiosk asset as the
        // last script, and records that the app was in kiosk mode.
        finish(a, BASE + "/iot_live/ncd_wall.html");
        assertEquals(NcdGncSessionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        try (InputStream in = app.getAssets().open("airlert_kiosk_strict.js")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), lastJs(a));
        }
        assertTrue(new SessionPrefs(app).wasInKiosk());
        // Going back to the board stops the service again.
        finish(a, BOARD);
        assertEquals(NcdGncSessionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void newerReleaseOnPortal_showsUpdateDialog() throws Exception {
        Path dir = tmp.newFolder().toPath();
        // PortalStub serves this file from portalstub.dir; 25 is above the app's version code 24,
        // so an update is offered with this message.
        Files.writeString(dir.resolve("release.properties"), "latest_version_code=25\nmessage_if_older=Get 25\n");
        System.setProperty("portalstub.dir", dir.toString());
        stub = PortalStub.start(18765);
        // Robolectric's default network has no internet, so this helper is called before launch.
        OfflineSavedDataTest.online(app);
        launch(new Intent());
        // The release check finishes off the main thread, so the loop polls for up to 100 × 50 ms
        // = 5 s, idling to deliver posted results.
        for (int i = 0; i < 100 && dialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Get 25", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void offline_cacheThenGateOnLoadError_onlineOnlyRecordsError() {
        MainActivity a = launch(new Intent()); // Robolectric's default network has no internet
        // With no network at launch, the WebView prefers cached pages.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web(a).getSettings().getCacheMode());
        assertEquals(0, OfflineLaunchStats.totalOpensLast7Days(app));
        // A host-lookup error while offline shows the toast and opens the offline gate with
        // EXTRA_OFFLINE_GATE set.
        client(a).onReceivedError(web(a), WebViewClient.ERROR_HOST_LOOKUP, "no host", BOARD);
        assertEquals(a.getString(R.string.saved_messages_offline_toast), ShadowToast.getTextOfLatestToast());
        Intent gate = shadowOf(a).getNextStartedActivity();
        assertEquals(OfflineMessagesActivity.class.getName(), gate.getComponent().getClassName());
        assertTrue(gate.getBooleanExtra(OfflineMessagesActivity.EXTRA_OFFLINE_GATE, false));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The activity registers a network callback; onLost marks the app as tracked offline.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        cb.onLost(cm.getActiveNetwork());
        assertTrue(NetworkConnectivityHelper.isOfflineTracked());
        OfflineSavedDataTest.online(app);
        // onAvailable on a connected network clears the offline flag and restores LOAD_DEFAULT,
        // after which a load error no longer opens the gate.
        cb.onAvailable(cm.getActiveNetwork());
        idle();
        assertFalse(NetworkConnectivityHelper.isOfflineTracked());
        assertEquals(WebSettings.LOAD_DEFAULT, web(a).getSettings().getCacheMode());
        client(a).onReceivedError(web(a), WebViewClient.ERROR_HOST_LOOKUP, "no host", BOARD);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The seven-day open count goes from 0 to 1 after this launch.
        launch(new Intent());
        assertEquals(1, OfflineLaunchStats.totalOpensLast7Days(app));
    }

    @Test
    public void gateButtonsAndNotificationTap_comeBackWithExtrasHandled() {
        ActivityController<MainActivity> c = controller(new Intent());
        MainActivity a = c.get();
        // The extras the gate's "return to wall" and "open portal" buttons send.
        c.newIntent(new Intent().putExtra("airlert_from_offline_gate", true).putExtra("airlert_open_offline_wall", "gnc"));
        // A gate return with wall kind "gnc" loads the GNC wall, stores the kind and makes the
        // bridge report it.
        assertEquals(BASE + "/iot_live/gnc_wall.html", url(a));
        assertEquals("gnc", new SessionPrefs(app).getLastOfflineWallKind());
        assertEquals("gnc", ((AirlertJavascriptBridge) shadowOf(web(a)).getJavascriptInterface("AirlertAndroid"))
                .getOfflineWallUiKind());
        // Without a wall kind, returning from the gate goes to the board.
        c.newIntent(new Intent().putExtra("airlert_from_offline_gate", true));
        assertEquals(BOARD, url(a));

        ChimeNotifier.showChimeForDataId(app, "Alert", "Room 4", "all", "101");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification's saved content intent carries data id 101, which becomes the board's
        // focus_data_id query.
        c.newIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(BOARD + "?focus_data_id=101", url(a));
    }

    @Test
    public void menuDialogs_storeTheirChoices() {
        // Before the walkthrough is done it is offered once; its own steps resume the screen.
        app.getSharedPreferences("airlert_background_guard", 0).edit().putBoolean("prompt_shown_v1", true).commit();
        // Only the guard prompt flag is set, so the readiness walkthrough is offered on this
        // launch.
        ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        AlertDialog sheet = dialog();
        assertEquals(app.getString(R.string.alert_readiness_title), shadowOf(sheet).getTitle());
        // Pausing and resuming keeps the same sheet rather than opening a second one.
        fresh.pause().resume();
        assertEquals(sheet, dialog());

        MainActivity a = launch(new Intent());
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.action_alert_silence_schedule);
        // check() takes a view id, so these steps rely on the radio buttons having ids 3 and 4 and
        // on the time field being child 3.
        LinearLayout box = dialogBox();
        ((RadioGroup) box.getChildAt(0)).check(3);
        ((EditText) box.getChildAt(3)).setText("21:30");
        click(AlertDialog.BUTTON_POSITIVE);
        // The button with id 3 selects the daily mode, and the text field sets its start time.
        assertEquals(AlertSilencePrefs.MODE_DAILY, AlertSilencePrefs.getMode(a));
        assertEquals("21:30", AlertSilencePrefs.getDailyFromHm(a));

        sa.clickMenuItem(R.id.action_notification_sound);
        box = dialogBox();
        ((RadioGroup) box.getChildAt(0)).check(3);
        ((RadioGroup) box.getChildAt(2)).check(4);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ChimeSoundPrefs.SCOPE_EMERGENCY_ONLY, ChimeSoundPrefs.getChimeScope(a));
        assertEquals(AlertVibratePrefs.VIBRATE_ONLY, AlertVibratePrefs.getMode(a));

        sa.clickMenuItem(R.id.action_background_alert_guard);
        // The negative button turns the background guard off.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(BackgroundAlertGuardPrefs.isEnabled(a));

        sa.clickMenuItem(R.id.action_alert_readiness);
        assertEquals(a.getString(R.string.alert_readiness_title), shadowOf(dialog()).getTitle());

        sa.clickMenuItem(R.id.action_app_alert_checklist);
        assertEquals(a.getString(R.string.app_alert_checklist_title), shadowOf(dialog()).getTitle());
        // The checklist's positive button opens the system notification settings for the app.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sa.getNextStartedActivity().getAction());
    }

    @Test
    public void menuScreens_openAndRingtonePickStored() {
        MainActivity a = launch(new Intent());
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.action_offline_messages);
        assertEquals(OfflineMessagesActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        ChimeNotifier.showChime(a, "Alert", "Room 4"); // creates the default chime channel
        sa.clickMenuItem(R.id.action_pick_chime_sound);
        Intent picker = sa.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked tone is stored as the chime sound.
        sa.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, ChimeSoundPrefs.getSoundUri(a));
        ChimeNotifier.showChime(a, "Alert", "Room 5");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // After the pick, the default channel id is gone, and new chimes use a channel whose sound
        // is the picked tone; the loop checks only the Room 5 notification.
        assertNull(nm.getNotificationChannel(ChimeNotifier.CHANNEL_ID));
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("Room 5".equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                assertEquals(tone, nm.getNotificationChannel(n.getChannelId()).getSound());
            }
        }

        sa.clickMenuItem(R.id.action_open_portal_browser);
        // No activity resolves the portal URL yet, so the "no browser" toast appears.
        assertEquals(a.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Once a browser resolves the shop URL, the shop item starts a chooser wrapping the VIEW
        // intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/shop.html")), browser);
        sa.clickMenuItem(R.id.action_open_shop_browser);
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(BASE + "/shop.html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        sa.clickMenuItem(R.id.action_classic_dashboard_login);
        assertEquals(LOGIN, url(a));
    }

    @Test
    public void bridge_permissionGrantTurnsMergeOn_wallBackupExportAndImport() {
        MainActivity a = launch(new Intent());
        // The permission is already granted, so the request turns SMS merge on straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        a.requestSmsPermission();
        idle();
        assertTrue(OfflineSmsPrefs.isMergeEnabled(a));

        ShadowActivity sa = shadowOf(a);
        // Call-log access asks for READ_CALL_LOG and READ_PHONE_STATE together, and merging turns
        // on only after both results come back granted (0).
        a.requestCallLogPermission();
        idle();
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)),
                new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        assertTrue(OfflineCallLogPrefs.isMergeEnabled(a));

        // Export opens a create-document picker titled with the file name; the returned URI then
        // receives the JSON and a toast confirms it.
        a.exportWallBackupJson("wall.json", "{\"w\":1}");
        idle();
        Intent create = sa.getNextStartedActivityForResult().intent;
        assertEquals("wall.json", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://docs/wall.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(file, written);
        sa.receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("{\"w\":1}", written.toString());
        assertEquals(a.getString(R.string.wall_backup_saved), ShadowToast.getTextOfLatestToast());

        // Import reads the chosen file and hands its text to the page as an escaped string literal
        // passed to airlertWallBackupImported.
        a.importWallBackupJson();
        idle();
        Intent open = sa.getNextStartedActivityForResult().intent;
        shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("{\"w\":2}".getBytes()));
        sa.receiveResult(open, Activity.RESULT_OK, new Intent().setData(file));
        assertNotNull(lastJs(a));
        assertTrue(lastJs(a).endsWith("airlertWallBackupImported(\"{\\\"w\\\":2}\")"));
    }
}
