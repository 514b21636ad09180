/*
 * Hosts the portal in a WebView and connects it to the rest of the app. Each finished page drives
 * the saved web state, the wall session service, sign-in help and FCM token registration. The
 * JavaScript bridge calls back through the BridgeCallback and WallBackupBridge methods, which move
 * UI work onto the UI thread with runOnUiThread. The activity result launchers are fields, so they
 * are registered before the activity starts, and each keeps its context (the permission asked, the
 * export text) in a field set just before launch. A network callback switches the WebView cache
 * mode as connectivity changes, and the options menu opens settings dialogs built in code.
 */
package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal shell: a WebView on the portal with the JavaScript bridge, login assist, sign-out
 * handling, the offline fallback and the settings menu.
 */
public class MainActivity extends AppCompatActivity
        implements AirlertJavascriptBridge.BridgeCallback, AirlertJavascriptBridge.WallBackupBridge {

    /**
     * Extra holding a portal path, which startUrl appends to the base URL.
     */
    static final String EXTRA_OPEN_PORTAL_PATH = "airlert_open_portal_path";
    /**
     * Extra naming a wall kind; only ncd or gnc, in any case and with surrounding spaces, opens
     * the wall page.
     */
    static final String EXTRA_OPEN_OFFLINE_WALL = "airlert_open_offline_wall";
    /**
     * Boolean extra; when true, handleIntent loads the board instead of the last page.
     */
    static final String EXTRA_FROM_OFFLINE_GATE = "airlert_from_offline_gate";
    /** Query parameter that hands a notification's feed row id to the board. */
    static final String FOCUS_QUERY = "focus_data_id";
    /** Page function that receives an imported wall backup's text. */
    static final String JS_IMPORT_FUNCTION = "airlertWallBackupImported";

    private WebView webView;
    private AirlertJavascriptBridge bridge;
    private SessionPrefs session;
    private String[] wallCodes;
    /**
     * Set by the first finished page, so the cache refresh is marked complete once per activity
     * instance.
     */
    private boolean firstPageDone;
    /**
     * Set on the classic login page; the next signed-in page uses it to end the sign-out state
     * once.
     */
    private boolean loginFormSeen;
    /**
     * Allows one token request per activity instance; it is set before the request, so a failed
     * request is not retried.
     */
    private boolean fcmSent;
    private boolean onboardingOffered;
    /**
     * The login fill script, read from assets on first use and then reused.
     */
    private String loginFillJs;
    /**
     * Kept so that signOut shows no second relogin dialog while one is visible.
     */
    private AlertDialog reloginDialog;
    /**
     * Kept so onDestroy can unregister it; null when no ConnectivityManager was available.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Callback and main permission of the request in flight; a new request replaces both, so only
     * the latest caller gets a result.
     */
    private AlertReadinessHelper.PermissionResultCallback onPermission;
    private String permissionAsked;
    /**
     * Text for the export picker, written once the user picks a file.
     */
    private String pendingExportJson;
    /**
     * Filled by the NFC reader callback and drained by pollNfcScanEventsJson; both sides lock the
     * list.
     */
    private final List<JSONObject> nfcScans = new ArrayList<>();

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                AlertReadinessHelper.PermissionResultCallback cb = onPermission;
                // Taken and cleared before it runs, so it fires at most once, and a callback that
                // starts another request does not have it wiped afterwards.
                onPermission = null;
                // The first permission decides; any others are asked along with it.
                if (cb != null) cb.onResult(Boolean.TRUE.equals(results.get(permissionAsked)));
            });

    private final ActivityResultLauncher<String> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/json"), uri -> {
                if (uri == null) return;
                // try-with-resources closes the stream. A null stream makes write throw, and the
                // catch reports it like any other write failure.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // A null pending text writes an empty file.
                    out.write((pendingExportJson == null ? "" : pendingExportJson).getBytes(StandardCharsets.UTF_8));
                    toast(R.string.wall_backup_saved);
                } catch (Exception e) {
                    toast(R.string.wall_backup_export_failed);
                }
            });

    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri == null) return;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // JSONObject.quote escapes quotes, backslashes and newlines, so the whole file
                    // arrives as one string argument; the window check makes the call a no-op when
                    // the page lacks the function.
                    webView.evaluateJavascript("window." + JS_IMPORT_FUNCTION + "&&window." + JS_IMPORT_FUNCTION
                            + "(" + JSONObject.quote(readAll(in)) + ")", null);
                } catch (Exception e) {
                    toast(R.string.wall_backup_read_failed);
                }
            });

    private final ActivityResultLauncher<Intent> ringtoneLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cancelling the picker returns no data and leaves the saved sound unchanged.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Uri picked = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ChimeSoundPrefs.setSoundUri(this, picked);
                // Called after the URI is saved, so ensureChannel already sees the new value.
                ChimeNotifier.ensureChannel(this);
                toast(R.string.chime_sound_saved);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        session = new SessionPrefs(this);
        // A value like "a, b ,c" splits to [a, b, c]; an empty segment becomes "", which
        // isNcdOrGnc ignores.
        wallCodes = getString(R.string.url_needle_ncd_gnc).split("\\s*,\\s*");
        webView = findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge object at all.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        bridge = new AirlertJavascriptBridge(this, this);
        // The page reaches the bridge as window.AirlertAndroid.
        webView.addJavascriptInterface(bridge, "AirlertAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The portal's sign-out page redirects at once, so the link click is where it is seen.
                if (request.isForMainFrame() && isSignOutUrl(request.getUrl().toString())) signOut();
                // Returning false lets the WebView load every URL itself, sign-out links included.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onPortalPageFinished(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This form is only called for main-frame errors.
                onMainFrameError(errorCode, description);
            }
        });

        boolean online = NetworkConnectivityHelper.hasInternet(this);
        if (!online) {
            // Offline, cached pages are used even when stale, so pages visited before can still
            // show.
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            toast(R.string.offline_cached_if_available);
        } else if (savedInstanceState == null) {
            // Counted only for a fresh online launch, not when the activity is recreated from
            // saved state.
            OfflineLaunchStats.recordMainOpen(getApplicationContext(), false);
        }
        // Registered after the first cache mode is set, so a later connectivity change can
        // override it.
        registerNetworkCallback();

        // Decided before the first load, so the start URL can carry a cache-busting parameter when
        // prepareForVersion returns true.
        boolean bust = WebViewPortalCacheRefresh.prepareForVersion(this, webView, BuildConfig.VERSION_CODE);
        // Intent extras take precedence; the saved or default page loads only when none of them
        // apply.
        if (!handleIntent(getIntent())) {
            String url = startUrl();
            if (bust) {
                url = WebViewPortalCacheRefresh.withCacheBust(url);
                session.clearLastUrlForWebAssetRefresh();
            }
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in startUrl, see the new extras.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobileDeviceHeartbeatClient.setForeground(true);
        AirlertVersionCheck.runIfOlder(this);
        // Offered once per screen: the walkthrough's own permission dialog and settings screen
        // pause and resume this activity.
        if (!onboardingOffered) {
            onboardingOffered = true;
            AlertReadinessHelper.showOnboarding(this, false);
        }
        // Asked once, after the readiness walkthrough, so the two dialogs do not stack.
        if (AlertReadinessHelper.hasRunOnboarding(this) && BackgroundAlertGuardPrefs.shouldShowPrompt(this)) {
            BackgroundAlertGuardPrefs.markPromptShown(this);
            showBackgroundGuardDialog();
        }
        // Runs on every resume so queued acknowledgements are sent; the network callback also
        // flushes them on reconnect.
        flushHubAcks();
    }

    @Override
    protected void onPause() {
        MobileDeviceHeartbeatClient.setForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Unregistering stops callbacks reaching a destroyed activity; the null check covers a
        // registration that never happened.
        if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    private String base() {
        // Trailing slashes are stripped so that paths starting with / join cleanly; "base//"
        // becomes "base".
        return getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
    }

    private String boardUrl() {
        return base() + getString(R.string.webview_start_path);
    }

    /** The launch extra's portal path, else the last page, else the board. */
    private String startUrl() {
        String path = getIntent().getStringExtra(EXTRA_OPEN_PORTAL_PATH);
        // The path is appended as given, so it must start with a slash.
        if (path != null && !path.isEmpty()) return base() + path;
        String last = session.getLastUrl();
        return last != null ? last : boardUrl();
    }

    /** @return true when the intent's extras loaded a page */
    private boolean handleIntent(Intent intent) {
        String wall = intent.getStringExtra(EXTRA_OPEN_OFFLINE_WALL);
        // Case and surrounding spaces are ignored: " NCD " becomes ncd.
        String kind = wall == null ? "" : wall.trim().toLowerCase(Locale.US);
        if (kind.equals("ncd") || kind.equals("gnc")) {
            // Set before loadUrl, so the page's script can read the wall kind when it runs.
            session.setLastOfflineWallKind(kind);
            bridge.setOfflineWallUiKindForJs(kind);
            webView.loadUrl(base() + "/iot_live/" + kind + "_wall.html");
            return true;
        }
        String focus = intent.getStringExtra(ChimeNotifier.EXTRA_FOCUS_DATA_ID);
        if (focus != null && !focus.isEmpty()) {
            // Uri.encode escapes the id so that characters such as & or spaces cannot split the
            // query.
            webView.loadUrl(boardUrl() + "?" + FOCUS_QUERY + "=" + Uri.encode(focus));
            return true;
        }
        if (intent.getBooleanExtra(EXTRA_FROM_OFFLINE_GATE, false)) {
            webView.loadUrl(boardUrl());
            return true;
        }
        // On false, onCreate loads its start URL; onNewIntent ignores the result, so an intent
        // without these extras keeps the current page.
        return false;
    }

    private void onPortalPageFinished(String url) {
        if (url == null) return;
        if (!firstPageDone) {
            firstPageDone = true;
            WebViewPortalCacheRefresh.markHardRefreshComplete(this);
        }
        boolean wall = KioskHelper.isNcdOrGnc(url, wallCodes);
        // Saved on every finished page, so the last URL that startUrl uses is the last page that
        // fully loaded.
        session.saveWebState(url, wall);
        KioskViewportFit.injectIfKiosk(this, webView, url, wallCodes);
        // The wall session service follows the page: any page that is not a wall stops it.
        if (wall) {
            NcdGncSessionService.startIfNeeded(this);
        } else {
            NcdGncSessionService.stopNow(this);
        }
        MobileDeviceHeartbeatClient.setLdbInView(wall);
        // Sign-out may also be caught in shouldOverrideUrlLoading; running signOut twice still
        // shows one dialog because of its isShowing check.
        if (isSignOutUrl(url)) {
            signOut();
        } else if (url.contains(getString(R.string.portal_classic_login_path))) {
            loginFormSeen = true;
            fillLoginForm();
        } else if (PortalSavedMessagesSettingsClient.cloudAvailable(this)) {
            if (loginFormSeen) {
                loginFormSeen = false;
                session.resetLoginAutoSubmitThrottle();
                // Signed in again: the sign-out state ends. The clear drops the last URL, so the
                // page's state is saved again.
                session.clearSignOutState();
                session.saveWebState(url, wall);
            }
            sendFcmTokenOnce();
        }
    }

    private boolean isSignOutUrl(String url) {
        // A plain substring test, so any URL that contains the configured needle counts, query
        // strings included.
        return url.contains(getString(R.string.url_needle_logout));
    }

    private void sendFcmTokenOnce() {
        if (fcmSent) return;
        fcmSent = true;
        Context app = getApplicationContext();
        try {
            // getInstance throws when Firebase is not set up, and the catch then skips
            // registration; fcmSent stays true, so there is no retry in this activity.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                // The listener captures the application context, not the activity, so a late
                // callback does not keep the activity alive.
                if (token != null) PortalFcmClient.registerTokenAsync(app, token);
            });
        } catch (Exception ignored) {
            // No Firebase app configured.
        }
    }

    private void onMainFrameError(int errorCode, String description) {
        // Every main-frame error is logged, but only a lost connection opens the offline screen;
        // with internet the WebView's own error page stays.
        MobileDeviceHeartbeatClient.recordError(null, "WebView " + errorCode + ": " + description);
        if (NetworkConnectivityHelper.hasInternet(this)) return;
        toast(R.string.saved_messages_offline_toast);
        startActivity(new Intent(this, OfflineMessagesActivity.class)
                .putExtra(OfflineMessagesActivity.EXTRA_OFFLINE_GATE, true));
    }

    /** Fills the login form from the pending hint or the remembered account, and maybe submits it. */
    private void fillLoginForm() {
        // A one-shot flag from the relogin dialog's other-account choice leaves the form empty
        // once.
        if (session.consumeDeferredSkipRememberedForLoginForm()) return;
        String user = session.consumePendingLoginHint();
        // The pending hint is consumed here and wins over the primary remembered account.
        if (user == null) user = session.getPrimaryRememberedUsername();
        if (user == null) return;
        String password = session.getSavedPassword(user);
        // Submits only with a saved password, when sign-out has not suppressed it and the throttle
        // grants a slot; the slot is checked last, so it is not used up when an earlier check
        // already fails.
        boolean submit = password != null
                && !session.isLoginAutoSubmitSuppressedAfterSignOut()
                && session.tryConsumeLoginAutoSubmitSlot();
        try {
            if (loginFillJs == null) {
                try (InputStream in = getAssets().open("airlert_login_fill.js")) {
                    loginFillJs = readAll(in);
                }
            }
        } catch (IOException e) {
            // Without the asset nothing is filled; loginFillJs stays null, so the next login page
            // tries again.
            return;
        }
        // One placeholder, so nothing inside the quoted values can be substituted again.
        String args = JSONObject.quote(user) + "," + JSONObject.quote(password == null ? "" : password) + "," + submit;
        // Example: user ann with no saved password puts "ann","",false in place of __ARGS__.
        webView.evaluateJavascript(loginFillJs.replace("__ARGS__", args), null);
    }

    private void signOut() {
        String user = session.getPrimaryRememberedUsername();
        if (user != null) {
            session.onSignedOutWithHint(user);
        } else {
            session.onSignedOutWithoutUserHint();
        }
        // Set on every sign-out, so the next login page fills the form without submitting until
        // onClearSignoutMemory lifts it.
        session.markLoginAutoSubmitSuppressedAfterSignOut();
        // The wall session service stops at once, before any relogin choice.
        NcdGncSessionService.stopNow(this);
        // Returns when no relogin should be offered or a dialog is already up, so repeated
        // sign-out signals show one dialog.
        if (!session.shouldOfferRelogin() || (reloginDialog != null && reloginDialog.isShowing())) return;
        String login = base() + getString(R.string.portal_classic_login_path);
        reloginDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.relogin_title)
                .setMessage(R.string.relogin_message)
                .setPositiveButton(R.string.relogin_use_saved, (d, w) -> {
                    // With the saved-account choice the remembered user stays in place for
                    // fillLoginForm once the login page finishes.
                    session.consumeReloginOfferSilently();
                    webView.loadUrl(login);
                })
                .setNegativeButton(R.string.relogin_other, (d, w) -> {
                    // With the other-account choice the next fillLoginForm returns early, leaving
                    // the form empty for a different account.
                    session.setDeferredSkipRememberedForLoginForm();
                    session.clearSignoutTrackingOnly();
                    webView.loadUrl(login);
                })
                .show();
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Network callbacks arrive on a ConnectivityManager thread, so setOffline posts
                // its WebView work to the UI thread.
                setOffline(false);
                flushHubAcks();
            }

            @Override
            public void onLost(@NonNull Network network) {
                setOffline(true);
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    private void setOffline(boolean offline) {
        NetworkConnectivityHelper.noteDisconnected(offline);
        runOnUiThread(() -> {
            // Skips the settings change when the callback comes after the activity is destroyed.
            if (!isDestroyed()) {
                webView.getSettings().setCacheMode(
                        offline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
            }
        });
    }

    private void flushHubAcks() {
        Context app = getApplicationContext();
        // Each call uses a new thread and the application context, so the network work stays off
        // the main thread and does not hold the activity.
        new Thread(() -> PortalNurseUiLogClient.flushPendingAcks(app), "airlert-hub-flush").start();
    }

    /** Asks POST_NOTIFICATIONS on Android 13+ and reports the result; older releases report true. */
    void requestNotificationPermissionForOnboarding(AlertReadinessHelper.PermissionResultCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback.onResult(true);
            return;
        }
        requestPermission(Manifest.permission.POST_NOTIFICATIONS, callback);
    }

    private void requestPermission(
            String permission, AlertReadinessHelper.PermissionResultCallback callback, String... alsoAsk) {
        onPermission = callback;
        permissionAsked = permission;
        // The main permission goes last; READ_CALL_LOG with READ_PHONE_STATE gives
        // [READ_PHONE_STATE, READ_CALL_LOG], and only READ_CALL_LOG's result reaches the callback.
        String[] all = Arrays.copyOf(alsoAsk, alsoAsk.length + 1);
        all[alsoAsk.length] = permission;
        permissionLauncher.launch(all);
    }

    // --- Menu ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_offline_messages) {
            startActivity(new Intent(this, OfflineMessagesActivity.class));
        } else if (id == R.id.action_alert_readiness) {
            AlertReadinessHelper.showOnboarding(this, true);
        } else if (id == R.id.action_alert_silence_schedule) {
            showSilenceDialog();
        } else if (id == R.id.action_notification_sound) {
            showAlertSoundsDialog();
        } else if (id == R.id.action_pick_chime_sound) {
            // The picker opens on the current chime sound and returns the choice to
            // ringtoneLauncher.
            ringtoneLauncher.launch(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ChimeSoundPrefs.getSoundUri(this)));
        } else if (id == R.id.action_background_alert_guard) {
            showBackgroundGuardDialog();
        } else if (id == R.id.action_app_alert_checklist) {
            showChecklistDialog();
        } else if (id == R.id.action_open_portal_browser) {
            openInBrowser(base() + getString(R.string.portal_external_path));
        } else if (id == R.id.action_open_shop_browser) {
            openInBrowser(getString(R.string.shop_url));
        } else if (id == R.id.action_classic_dashboard_login) {
            webView.loadUrl(base() + getString(R.string.portal_classic_login_path));
        } else {
            // Unknown items go to the superclass; handled ones fall through to return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openInBrowser(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app handles the URL, and the toast is
        // shown in place of the chooser.
        if (view.resolveActivity(getPackageManager()) == null) {
            toast(R.string.no_browser);
            return;
        }
        startActivity(Intent.createChooser(view, getString(R.string.choose_browser)));
    }

    private void showSilenceDialog() {
        LinearLayout box = dialogBox();
        String mode = AlertSilencePrefs.getMode(this);
        // Maps the stored mode to a radio index: duration is 1, daily is 2, any other value is 0
        // (off).
        int checked = AlertSilencePrefs.MODE_DURATION.equals(mode) ? 1 : AlertSilencePrefs.MODE_DAILY.equals(mode) ? 2 : 0;
        RadioGroup modes = radios(box, checked,
                R.string.alert_silence_off, R.string.alert_silence_duration, R.string.alert_silence_daily);
        // The hours field starts empty every time; the stored duration is not shown in it.
        EditText hours = field(box, "", InputType.TYPE_CLASS_NUMBER);
        hours.setHint(R.string.alert_silence_hours_label);
        TextView hint = new TextView(this);
        hint.setText(R.string.alert_silence_daily_hint);
        box.addView(hint);
        int time = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
        EditText from = field(box, AlertSilencePrefs.getDailyFromHm(this), time);
        EditText to = field(box, AlertSilencePrefs.getDailyToHm(this), time);
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_silence_dialog_title)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // radios gives ids 1..n, so m is the option index; an unchecked group returns
                    // -1, which makes m -2 and falls through to off.
                    int m = modes.getCheckedRadioButtonId() - 1;
                    if (m == 1) {
                        int h;
                        try {
                            h = Integer.parseInt(hours.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Blank or non-numeric input silences for one hour, so "" and "2h"
                            // both give 1.
                            h = 1;
                        }
                        AlertSilencePrefs.setDurationHoursFromNow(this, h);
                    } else if (m == 2) {
                        AlertSilencePrefs.setDailyWindow(this, from.getText().toString(), to.getText().toString());
                    } else {
                        AlertSilencePrefs.setOff(this);
                    }
                    toast(R.string.alert_silence_saved);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showAlertSoundsDialog() {
        LinearLayout box = dialogBox();
        // Option order follows the preference values (scope 0..2, vibrate mode 0..3).
        RadioGroup scope = radios(box, ChimeSoundPrefs.getChimeScope(this),
                R.string.chime_scope_all, R.string.chime_scope_events, R.string.chime_scope_emergency);
        TextView label = new TextView(this);
        label.setText(R.string.alert_vibrate_label);
        box.addView(label);
        RadioGroup vibrate = radios(box, AlertVibratePrefs.getMode(this),
                R.string.alert_vibrate_off, R.string.alert_vibrate_with_chime,
                R.string.alert_vibrate_continuous_emergency, R.string.alert_vibrate_only);
        Button preview = new Button(this);
        preview.setText(R.string.chime_preview);
        // The preview plays the saved profile; the scope and vibrate choices take effect only on
        // OK.
        preview.setOnClickListener(v ->
                ChimeProfilePlayer.playOnce(this, ChimeSoundPrefs.getWebChimeProfileIndex(this), false, true));
        box.addView(preview);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_alert_sounds)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Saved only on OK; Cancel and the neutral button leave both settings
                    // unchanged.
                    ChimeSoundPrefs.setChimeScope(this, scope.getCheckedRadioButtonId() - 1);
                    AlertVibratePrefs.setMode(this, vibrate.getCheckedRadioButtonId() - 1);
                    toast(R.string.chime_settings_saved);
                })
                .setNeutralButton(R.string.menu_notification_settings,
                        (d, w) -> ChimeNotifier.openAppNotificationSettings(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showBackgroundGuardDialog() {
        // Offers three choices: keep the guard on, turn it off, or open the readiness walkthrough
        // without changing the setting.
        new AlertDialog.Builder(this)
                .setTitle(R.string.background_guard_title)
                .setMessage(R.string.background_guard_body)
                .setPositiveButton(R.string.background_guard_keep_on, (d, w) -> {
                    BackgroundAlertGuardPrefs.setEnabled(this, true);
                    toast(R.string.background_guard_enabled_toast);
                })
                .setNegativeButton(R.string.background_guard_turn_off, (d, w) -> {
                    BackgroundAlertGuardPrefs.setEnabled(this, false);
                    toast(R.string.background_guard_disabled_toast);
                })
                .setNeutralButton(R.string.background_guard_open_readiness,
                        (d, w) -> AlertReadinessHelper.showOnboarding(this, true))
                .show();
    }

    private void showChecklistDialog() {
        boolean oem = AlertReadinessHelper.hasOemAutostartSettings(this);
        // One line per check, a ✓ or ✗ mark and then the label; allowed notifications followed by
        // a missing battery exemption give a ✓ line and then a ✗ line.
        String facts = fact(AlertReadinessHelper.notificationsAllowed(this), R.string.menu_notification_settings)
                + fact(AlertReadinessHelper.batteryOptIgnored(this), R.string.alert_readiness_battery_title)
                + fact(BackgroundAlertGuardPrefs.isEnabled(this), R.string.background_guard_title)
                + fact(AlertReadinessHelper.hasRunOnboarding(this), R.string.menu_alert_readiness)
                + (oem ? "" : getString(R.string.app_alert_checklist_oem_unavailable));
        // trim drops the final newline; the OEM note is added only when no autostart screen
        // exists.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.app_alert_checklist_title)
                .setMessage(facts.trim())
                .setPositiveButton(R.string.app_alert_checklist_open_notifications,
                        (d, w) -> ChimeNotifier.openAppNotificationSettings(this))
                .setNeutralButton(R.string.app_alert_checklist_open_readiness,
                        (d, w) -> AlertReadinessHelper.showOnboarding(this, true));
        // When an autostart screen exists the negative button opens it; otherwise it just closes.
        if (oem) {
            b.setNegativeButton(R.string.app_alert_checklist_oem_open,
                    (d, w) -> AlertReadinessHelper.openOemAutostartSettings(this));
        } else {
            b.setNegativeButton(R.string.app_alert_checklist_close, null);
        }
        b.show();
    }

    private String fact(boolean ok, int label) {
        return (ok ? "\u2713 " : "\u2717 ") + getString(label) + "\n";
    }

    private LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels: density 2.0 gives 40 px on each side and 20 px at the top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        return box;
    }

    /** Radio buttons with ids 1..n, so the checked id minus one is the option's index. */
    private RadioGroup radios(LinearLayout box, int checkedIndex, int... labels) {
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(this);
            // Ids start at 1, clear of -1, which getCheckedRadioButtonId returns when nothing is
            // checked.
            b.setId(i + 1);
            b.setText(labels[i]);
            group.addView(b);
        }
        group.check(checkedIndex + 1);
        box.addView(group);
        return group;
    }

    private EditText field(LinearLayout box, String text, int inputType) {
        EditText e = new EditText(this);
        e.setInputType(inputType);
        e.setText(text);
        box.addView(e);
        return e;
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    // --- BridgeCallback (JavaScript bridge; called off the main thread) ---

    @Nullable
    @Override
    public Context getAppContextForBridge() {
        return getApplicationContext();
    }

    @Override
    public void onChime(String title, String body) {
        // Shows the chime notification directly from the bridge thread, with no move to the UI
        // thread.
        ChimeNotifier.showChime(this, title, body);
    }

    @Override
    public void onChimeTier(String title, String body, String tier) {
        ChimeNotifier.showChime(this, title, body, tier);
    }

    @Override
    public void onSignedOut(@Nullable String reason) {
        // A sign-out reported by the page is acted on only when the session trusts script
        // sign-out, and then on the UI thread, because signOut shows a dialog and loads pages.
        if (session.isJavascriptSignOutTrusted()) runOnUiThread(this::signOut);
    }

    @Override
    public void onClearSignoutMemory() {
        // Clears both the tracked sign-out and the auto-submit block that signOut set, so the next
        // login page may submit again.
        session.clearSignoutTrackingOnly();
        session.clearLoginAutoSubmitSuppressAfterSignOut();
    }

    @Override
    public void rememberLoginUsername(@Nullable String username) {
        session.rememberUsername(username);
    }

    @Override
    public void rememberLoginCredentials(@Nullable String username, @Nullable String password) {
        session.rememberLoginPassword(username, password);
    }

    @Override
    public void setLoginAutoSubmitEnabled(boolean enabled) {
        session.setLoginAutoSubmitEnabled(enabled);
    }

    @Override
    public void launchSystemShare(@Nullable String title, @Nullable String text) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text);
        // The intent is built on the bridge thread; only startActivity needs the UI thread.
        runOnUiThread(() -> startActivity(Intent.createChooser(send, title)));
    }

    @Override
    public void onEmergencyAlarmRepeatStart() {
        // Passes the application context on, so the alarm code never holds this activity.
        EmergencyAlarmCoordinator.start(getApplicationContext());
    }

    @Override
    public void onEmergencyAlarmRepeatStop() {
        // Silences the alarm but keeps the pending rules, so a later sync may start it again.
        EmergencyAlarmCoordinator.stop(getApplicationContext());
    }

    @NonNull
    @Override
    public String getOfflineFeedSnapshotJson() {
        return OfflineFeedArchiver.snapshotJson(this);
    }

    @Override
    public void requestSmsPermission() {
        runOnUiThread(() -> requestPermission(Manifest.permission.READ_SMS, granted -> {
            // A grant turns the SMS merge on; a denial changes nothing.
            if (granted) OfflineSmsPrefs.setMergeEnabled(this, true);
        }));
    }

    @Override
    public void requestCallLogPermission() {
        // READ_PHONE_STATE lets the PHONE_STATE broadcast, which triggers the call-log merge, reach
        // the app.
        runOnUiThread(() -> requestPermission(Manifest.permission.READ_CALL_LOG, granted -> {
            if (granted) OfflineCallLogPrefs.setMergeEnabled(this, true);
        }, Manifest.permission.READ_PHONE_STATE));
    }

    @Override
    public void requestForensicsPhonePermission() {
        // The permission is asked for only after the allow button of the explanation dialog, and
        // its result only shows a toast.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.forensics_phone_prompt_title)
                .setMessage(R.string.forensics_phone_prompt_body)
                .setPositiveButton(R.string.forensics_phone_prompt_allow, (d, w) ->
                        requestPermission(AirlertJavascriptBridge.forensicsPhonePermission(), granted -> toast(granted
                                ? R.string.forensics_phone_permission_granted_toast
                                : R.string.forensics_phone_permission_denied_toast)))
                .setNegativeButton(R.string.forensics_phone_prompt_not_now,
                        (d, w) -> toast(R.string.forensics_phone_prompt_skipped_toast))
                .show());
    }

    @Override
    public void openAppAlertChecklist() {
        runOnUiThread(this::showChecklistDialog);
    }

    @NonNull
    @Override
    public String getAppAlertChecklistJson() {
        try {
            JSONObject o = new JSONObject();
            // Each readiness check becomes a boolean key; any exception returns "{}", so the page
            // always gets valid JSON.
            o.put("notifications_allowed", AlertReadinessHelper.notificationsAllowed(this));
            o.put("battery_optimization_ignored", AlertReadinessHelper.batteryOptIgnored(this));
            o.put("oem_autostart_available", AlertReadinessHelper.hasOemAutostartSettings(this));
            o.put("background_guard_enabled", BackgroundAlertGuardPrefs.isEnabled(this));
            o.put("onboarding_done", AlertReadinessHelper.hasRunOnboarding(this));
            String silence = AlertSilencePrefs.jsonForWebStorage(this);
            // JSONObject.put with null removes the key, so JSONObject.NULL keeps alert_silence
            // present as JSON null.
            o.put("alert_silence", silence == null ? JSONObject.NULL : silence);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @NonNull
    @Override
    public String getVersionCheckSnapshotJson() {
        return AirlertVersionCheck.snapshotJson(this).toString();
    }

    @Override
    public void onSyncWebChimeProfile(int profileNumber) {
        ChimeSoundPrefs.setWebChimeProfileIndex(this, profileNumber);
    }

    @Override
    public void onSyncVibrateMode(int webVibrateMode) {
        AlertVibratePrefs.setMode(this, webVibrateMode);
    }

    @Override
    public void onPreviewAlertChime(int profileNumber, boolean repeatLoop) {
        // A looping preview runs until onStopPreviewAlertChime; a single one ends by itself.
        if (repeatLoop) {
            ChimeProfilePlayer.startPreviewLoop(this, profileNumber, false);
        } else {
            ChimeProfilePlayer.playOnce(this, profileNumber, false, true);
        }
    }

    @Override
    public void onStopPreviewAlertChime() {
        ChimeProfilePlayer.stopPreviewLoop();
    }

    @NonNull
    @Override
    public String getNfcStatusJson() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        try {
            // enabled is false when there is no adapter, so isEnabled is never called on null.
            return new JSONObject()
                    .put("available", nfc != null)
                    .put("enabled", nfc != null && nfc.isEnabled())
                    .put("permission_granted", ContextCompat.checkSelfPermission(this, Manifest.permission.NFC)
                            == PackageManager.PERMISSION_GRANTED)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override
    public void requestNfcEnable() {
        // The platform offers apps no way to turn NFC on directly, so the settings screen opens
        // instead.
        runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
    }

    @Override
    public void startNfcReader() {
        runOnUiThread(() -> {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc == null) return;
            // Polls all four NFC technologies with default extras; tags arrive on a binder thread,
            // hence the lock on nfcScans.
            nfc.enableReaderMode(this, tag -> {
                StringBuilder hex = new StringBuilder();
                // Each id byte becomes two upper-case hex digits; bytes 0x04 and 0xA1 give "04A1".
                for (byte b : tag.getId()) hex.append(String.format(Locale.US, "%02X", b));
                try {
                    JSONObject scan = new JSONObject()
                            .put("id_hex", hex.toString())
                            .put("read_at_ms", System.currentTimeMillis());
                    synchronized (nfcScans) {
                        nfcScans.add(scan);
                    }
                } catch (Exception ignored) {
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        });
    }

    @Override
    public void stopNfcReader() {
        runOnUiThread(() -> {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc != null) nfc.disableReaderMode(this);
        });
    }

    @NonNull
    @Override
    public String pollNfcScanEventsJson() {
        synchronized (nfcScans) {
            // Returns every scan since the last poll and empties the list under the same lock, so
            // a scan that arrives meanwhile waits for the next poll.
            String out = new JSONArray(nfcScans).toString();
            nfcScans.clear();
            return out;
        }
    }

    // --- WallBackupBridge ---

    @Override
    public void exportWallBackupJson(@Nullable String suggestedFileName, @Nullable String json) {
        runOnUiThread(() -> {
            // Set before launching so the result callback can write it; a second export before the
            // picker returns replaces the text.
            pendingExportJson = json;
            try {
                // A missing or blank name falls back to wall-backup.json.
                exportLauncher.launch(suggestedFileName == null || suggestedFileName.trim().isEmpty()
                        ? "wall-backup.json" : suggestedFileName.trim());
            } catch (Exception e) {
                toast(R.string.wall_backup_export_failed);
            }
        });
    }

    @Override
    public void importWallBackupJson() {
        runOnUiThread(() -> {
            try {
                // Accepts JSON and any text type; the page receives the raw text either way.
                importLauncher.launch(new String[] {"application/json", "text/*"});
            } catch (Exception e) {
                toast(R.string.wall_backup_import_launch_failed);
            }
        });
    }
}
