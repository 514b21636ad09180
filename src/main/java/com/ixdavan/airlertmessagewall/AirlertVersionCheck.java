/*
 * Decides whether the installed build is behind the portal's latest release and keeps a stored
 * record of each check. runIfOlder throttles on the time of the last attempt and on the
 * process-wide RUNNING flag. It stamps the attempt, then does the fetch on its own thread and
 * writes success, error and latest-release fields into one SharedPreferences file. When an update
 * exists and was not already shown for that version code within the cooldown, it posts a dialog to
 * the Activity's UI thread. snapshotJson later reads the same preference keys to build a report,
 * so the two methods share state only through that file.
 */
package com.ixdavan.airlertmessagewall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Polls the portal for the newest published Android release and shows an alert
 * when this APK's {@code BuildConfig.VERSION_CODE} is older than the server's
 * {@code latest_version_code}.
 */
final class AirlertVersionCheck {

    private static final String TAG = "AirlertVersionCheck";
    private static final String API_PATH = "/airlert_mobile_android_latest_api.php";

    /**
     * Package-visible fallback text, used when the server's message_if_older is missing or blank
     * after trimming.
     */
    static final String DEFAULT_OLDER_MESSAGE =
            "This is an older version. Please download the latest Airlert app.";

    /**
     * Static, so only one check runs at a time in the process no matter how many Activities call
     * runIfOlder; each return path of the worker thread clears it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private static final String PREFS = "airlert_version_check";
    /**
     * The version code last prompted for is paired with the prompt time: the same code is not
     * shown again within 12 h (43,200,000 ms), but a newer code is shown at once.
     */
    private static final String K_LAST_PROMPT_VC = "last_prompt_vc";
    private static final String K_LAST_PROMPT_AT_MS = "last_prompt_at_ms";
    private static final long PROMPT_COOLDOWN_MS = 12L * 60L * 60L * 1000L;

    // Snapshot keys for the locally stored result of the last check.
    private static final String K_LAST_SUCCESS_AT_MS = "last_success_at_ms";
    /**
     * Written before the network call, so failed and skipped checks also count toward the rate
     * limit.
     */
    private static final String K_LAST_ATTEMPT_AT_MS = "last_attempt_at_ms";
    private static final String K_LAST_ERROR = "last_error";
    private static final String K_LAST_LATEST_VC = "last_latest_vc";
    private static final String K_LAST_LATEST_VN = "last_latest_vn";
    private static final String K_LAST_DOWNLOADS_URL = "last_downloads_url";
    /**
     * Version number of the snapshot object's layout, emitted as "schema".
     */
    private static final int RESPONSE_SCHEMA = 1;

    // Rate-limit window between attempts when we believe the device is online.
    private static final long CHECK_INTERVAL_MS = 5L * 60L * 1000L;
    // When local validation says offline, try again often so the first wake on
    // Wi‑Fi still checks promptly.
    private static final long OFFLINE_RETRY_INTERVAL_MS = 60L * 1000L;

    private AirlertVersionCheck() {
    }

    /**
     * Returns at once on the caller's thread; all network and parsing work runs on a thread named
     * "airlert-version-check".
     */
    static void runIfOlder(Activity activity) {
        final Context appCtx = activity.getApplicationContext();
        final SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final long nowMs = System.currentTimeMillis();
        final long lastAttemptMs = prefs.getLong(K_LAST_ATTEMPT_AT_MS, 0L);
        final boolean online = NetworkConnectivityHelper.hasInternet(appCtx);
        final long interval = online ? CHECK_INTERVAL_MS : OFFLINE_RETRY_INTERVAL_MS;
        // For example, an attempt 120,000 ms ago is skipped when online (120,000 < 300,000) but
        // goes ahead when offline (120,000 ≥ 60,000); a stored 0 means no attempt yet, so the
        // first call always proceeds.
        if (lastAttemptMs > 0L && nowMs - lastAttemptMs < interval) {
            return;
        }
        // Atomic test-and-set: if another check already holds the flag, this call returns without
        // stamping an attempt.
        if (!RUNNING.compareAndSet(false, true)) return;

        prefs.edit().putLong(K_LAST_ATTEMPT_AT_MS, nowMs).apply();

        // Only a weak reference reaches the thread, so a closed Activity can still be collected
        // while the request is running.
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        new Thread(() -> {
            // Connectivity is checked again on the worker; the attempt is already stamped, so
            // while offline the next try is allowed about 60 s later.
            if (!NetworkConnectivityHelper.hasInternet(appCtx)) {
                Log.d(TAG, "Skip version check — no validated internet.");
                prefs.edit().putString(K_LAST_ERROR, "offline").apply();
                RUNNING.set(false);
                return;
            }
            // If the Activity has gone away, stop before the request without recording an error.
            Activity act = ref.get();
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                RUNNING.set(false);
                return;
            }
            // Trailing slashes are stripped so the leading slash of API_PATH is not doubled, e.g.
            // "x/base//" becomes "x/base".
            String base = appCtx.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
            if (base.isEmpty()) {
                Log.w(TAG, "portal_base_url empty");
                prefs.edit().putString(K_LAST_ERROR, "portal_base_url_empty").apply();
                RUNNING.set(false);
                return;
            }
            String url = base + API_PATH;
            JSONObject json = null;
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "AirlertAndroidShell/1")
                    .get()
                    .build();
            // Try-with-resources closes the response. A JSONException from a malformed body lands
            // in this catch as well, so it is recorded as "fetch_failed", not "invalid_json".
            try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
                ResponseBody body = resp.body();
                String text = body != null ? body.string() : "";
                if (!text.isEmpty()) {
                    json = new JSONObject(text.trim());
                }
            } catch (Exception e) {
                Log.w(TAG, "Version check failed for " + url + ": " + e.getMessage());
                prefs.edit().putString(K_LAST_ERROR, "fetch_failed").apply();
                RUNNING.set(false);
                return;
            }

            // Reached only when the body was null or empty.
            if (json == null) {
                Log.w(TAG, "Empty or unreadable JSON from version API");
                prefs.edit().putString(K_LAST_ERROR, "invalid_json").apply();
                RUNNING.set(false);
                return;
            }

            if (!json.optBoolean("success", false)) {
                Log.w(TAG, "Version API success=false");
                prefs.edit().putString(K_LAST_ERROR, "api_success_false").apply();
                RUNNING.set(false);
                return;
            }

            // A missing or negative code clears the error and records success but leaves the
            // stored latest code, name and URL as they were.
            int latest = json.optInt("latest_version_code", -1);
            if (latest < 0) {
                Log.i(TAG, "Server advertises no release versionCode yet — treating as OK.");
                prefs.edit()
                        .putLong(K_LAST_SUCCESS_AT_MS, System.currentTimeMillis())
                        .putString(K_LAST_ERROR, "")
                        .apply();
                RUNNING.set(false);
                return;
            }

            String latestName = json.optString("latest_version_name", "").trim();
            String downloadsUrlForSnapshot = json.optString("downloads_page_url", "").trim();
            // The snapshot is saved before the comparison, so snapshotJson sees the latest code
            // even when no prompt follows.
            prefs.edit()
                    .putLong(K_LAST_SUCCESS_AT_MS, System.currentTimeMillis())
                    .putString(K_LAST_ERROR, "")
                    .putInt(K_LAST_LATEST_VC, latest)
                    .putString(K_LAST_LATEST_VN, latestName)
                    .putString(K_LAST_DOWNLOADS_URL, downloadsUrlForSnapshot)
                    .apply();

            // Equal counts as current: installed 12 against latest 12 stops here, while latest 13
            // goes on to the prompt.
            if (BuildConfig.VERSION_CODE >= latest) {
                Log.i(TAG, "Installed vc=" + BuildConfig.VERSION_CODE + " (" + BuildConfig.VERSION_NAME
                        + ") >= latest_vc=" + latest);
                RUNNING.set(false);
                return;
            }

            String rawMsg = json.optString("message_if_older", DEFAULT_OLDER_MESSAGE).trim();
            final String message = rawMsg.isEmpty() ? DEFAULT_OLDER_MESSAGE : rawMsg;
            final String downloadsUrl = json.optString("downloads_page_url", "").trim();

            long nowPromptMs = System.currentTimeMillis();
            int lastPromptVc = prefs.getInt(K_LAST_PROMPT_VC, -1);
            long lastPromptAt = prefs.getLong(K_LAST_PROMPT_AT_MS, 0L);
            // Example: the prompt for code 13 was shown 3 h ago, so code 13 is skipped (3 h < 12
            // h), but code 14 would be shown now.
            if (lastPromptVc == latest && lastPromptAt > 0L
                    && nowPromptMs - lastPromptAt < PROMPT_COOLDOWN_MS) {
                Log.i(TAG, "Skipping repeat update prompt for vc=" + latest);
                RUNNING.set(false);
                return;
            }

            Log.i(TAG, "Installed vc=" + BuildConfig.VERSION_CODE + " < latest_vc=" + latest
                    + " — prompting");
            // Checked again just before posting, since the Activity may have closed during the
            // request.
            Activity promptActivity = ref.get();
            if (promptActivity == null || promptActivity.isFinishing() || promptActivity.isDestroyed()) {
                RUNNING.set(false);
                return;
            }
            // The prompt time is stored on the UI thread after showDialogIfPossible. It is stored
            // even when that method returns early because the Activity went away in between.
            promptActivity.runOnUiThread(() -> {
                showDialogIfPossible(ref.get(), message, downloadsUrl);
                prefs.edit()
                        .putInt(K_LAST_PROMPT_VC, latest)
                        .putLong(K_LAST_PROMPT_AT_MS, System.currentTimeMillis())
                        .apply();
            });
            // Cleared as soon as the runnable is posted, not when the dialog appears or is
            // dismissed.
            RUNNING.set(false);
        }, "airlert-version-check").start();
    }

    /**
     * Build the local "is our installed app old?" snapshot from the stored
     * result of the last check. Never throws; missing fields default to safe
     * sentinels.
     */
    static JSONObject snapshotJson(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences p = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Defaults of -1, "" and 0 mean the value was never recorded, which leaves
            // update_available false.
            int latestVc = p.getInt(K_LAST_LATEST_VC, -1);
            String latestVn = p.getString(K_LAST_LATEST_VN, "");
            String lastErr = p.getString(K_LAST_ERROR, "");
            long lastSuccessMs = p.getLong(K_LAST_SUCCESS_AT_MS, 0L);
            long lastAttemptMs = p.getLong(K_LAST_ATTEMPT_AT_MS, 0L);
            String dlUrl = p.getString(K_LAST_DOWNLOADS_URL, "");

            // Equality means treat as up to date, same as the update prompt.
            boolean updateAvailable = latestVc > 0 && BuildConfig.VERSION_CODE < latestVc;

            out.put("schema", RESPONSE_SCHEMA);
            out.put("installed_version_code", BuildConfig.VERSION_CODE);
            out.put("installed_version_name", BuildConfig.VERSION_NAME);
            out.put("latest_version_code", latestVc);
            out.put("latest_version_name", latestVn == null ? "" : latestVn);
            out.put("update_available", updateAvailable);
            // Milliseconds become whole seconds by integer division, e.g. 5,500 becomes 5, and 0
            // stays 0 to mean never.
            out.put("last_success_at_unix", lastSuccessMs > 0L ? lastSuccessMs / 1000L : 0L);
            out.put("last_attempt_at_unix", lastAttemptMs > 0L ? lastAttemptMs / 1000L : 0L);
            out.put("last_error", lastErr == null ? "" : lastErr);
            out.put("downloads_page_url", dlUrl == null ? "" : dlUrl);
        } catch (Exception ignored) {
            // Returning a half-built object is fine.
        }
        return out;
    }

    /**
     * Runs on the UI thread with whatever the weak reference held at that moment, which may be
     * null or a finishing Activity.
     */
    private static void showDialogIfPossible(Activity a, String message, String downloadsUrl) {
        if (a == null || a.isFinishing() || a.isDestroyed()) return;

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(R.string.update_available_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                .setCancelable(true);

        // The downloads button is added only when the server sent a non-empty URL; otherwise the
        // dialog offers OK alone.
        if (!downloadsUrl.isEmpty()) {
            try {
                // The parsed Uri is captured by the button's listener; if no app can open it, the
                // failure is only logged after the dialog is dismissed.
                Uri uri = Uri.parse(downloadsUrl);
                b.setNeutralButton(R.string.update_open_downloads, (d, w) -> {
                    d.dismiss();
                    try {
                        Intent view = new Intent(Intent.ACTION_VIEW, uri);
                        a.startActivity(view);
                    } catch (Exception ex) {
                        Log.w(TAG, "Could not open downloads page: " + ex.getMessage());
                    }
                });
            } catch (Exception ignored) {
                // Bad URL — still show OK-only dialog.
            }
        }

        // The dialog is cancelable, so back or an outside tap closes it just as OK does.
        b.show();
    }
}
