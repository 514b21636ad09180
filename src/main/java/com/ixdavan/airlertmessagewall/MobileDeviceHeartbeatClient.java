/*
 * Builds and sends one JSON heartbeat describing device and app state to the portal, reusing the
 * WebView's cookie session. Other code pushes state into static volatile fields: foreground,
 * alarm-panel visibility and the last alert time. recordError writes the latest error to
 * SharedPreferences, but only once attachApp has supplied a context. sendOnce reads all of these,
 * probes power, network, battery and restriction state, then POSTs and merges returned cookies
 * back into the WebView. On success it removes the stored error unless a newer one replaced it;
 * every step swallows exceptions, so a heartbeat never throws.
 */
package com.ixdavan.airlertmessagewall;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Best-effort ping to the Airlert portal at
 * {@code /pagination/mobile_device_heartbeat.php}. Uses the same WebView cookies and
 * {@link PortalHttp#CLIENT} as the rest of the portal traffic so the request is treated
 * as authenticated.
 *
 * <p>Runs from {@link MobileDeviceHeartbeatWorker} (a WorkManager worker enqueued by
 * {@link MobileDeviceHeartbeatScheduler}).</p>
 */
final class MobileDeviceHeartbeatClient {

    /**
     * The body string is encoded with the charset named in this media type.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private MobileDeviceHeartbeatClient() {}

    /** Whether the alarm panel is on screen; reported as {@code ldb_in_view}. */
    private static volatile boolean ldbInView = false;

    /** Elapsed time (since boot) of the last successful streaming alert; 0 when none recorded this cold start. */
    private static volatile long lastAlertElapsedMs = 0L;

    /** True while the host Activity is in foreground. */
    private static volatile boolean foreground = false;

    /** SharedPreferences file used to persist the last WebView error across process death. */
    private static final String PREFS_NAME = "airlert_heartbeat";
    /**
     * Keys for the error text and its wall-clock time in ms; readPersistedError treats a stored
     * time of 0 as no error.
     */
    private static final String KEY_ERR_MSG = "last_error_msg";
    private static final String KEY_ERR_AT = "last_error_at_ms";

    /**
     * Application Context for writing the persisted-error preference; {@code null} until
     * {@link #attachApp} has been called.
     */
    private static volatile Context appContextForPrefs;

    /**
     * Plain volatile write, read by the next sendOnce, which may run on a WorkManager thread.
     */
    static void setLdbInView(boolean visible) {
        ldbInView = visible;
    }

    static void setForeground(boolean visible) {
        foreground = visible;
    }

    /** Stamp "now" as the most recent successful streaming alert. */
    static void markAlertNow() {
        // Uses elapsedRealtime, which includes deep sleep and ignores wall-clock changes. The
        // value lives only in memory, so it resets to 0 when the process dies.
        lastAlertElapsedMs = SystemClock.elapsedRealtime();
    }

    /**
     * Capture an Application Context for persisting WebView/network errors. Safe to call multiple times.
     */
    static void attachApp(Context appContext) {
        // Keeps the application context rather than the caller's, so the static field holds no
        // Activity. Until this runs, recordError drops every error.
        appContextForPrefs = appContext.getApplicationContext();
    }

    /**
     * Persist an error to SharedPreferences so the next heartbeat picks it up.
     * Best-effort: never throws.
     *
     * @param error Throwable whose class name and message are recorded, then truncated.
     * @param context Short context string (e.g. "HTTP 503", "TLS handshake").
     */
    static void recordError(Throwable error, String context) {
        try {
            StringBuilder sb = new StringBuilder();
            // Example: context "HTTP 503" and an IOException with message "reset" give "HTTP 503:
            // IOException — reset".
            if (context != null && !context.isEmpty()) sb.append(context).append(": ");
            if (error != null) {
                sb.append(error.getClass().getSimpleName());
                String m = error.getMessage();
                if (m != null && !m.isEmpty()) sb.append(" — ").append(m);
            }
            String text = sb.toString().trim();
            // Capped at 240 chars. With a null context and a null error the text is empty and
            // nothing is written.
            if (text.length() > 240) text = text.substring(0, 240);
            Context ctx = appContextForPrefs;
            if (ctx != null && !text.isEmpty()) {
                // commit() finishes writing before returning, so the record is on disk before the
                // caller goes on. A later error overwrites an earlier unsent one.
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_ERR_MSG, text)
                        .putLong(KEY_ERR_AT, System.currentTimeMillis())
                        .commit();  // blocking commit
            }
        } catch (Exception ignored) {
            // never crash from error-recording
        }
    }

    /**
     * Read the persisted error message if any. Returns {@code [msg, timestampMs]} or
     * {@code null} if nothing was recorded. {@link #sendOnce} clears the entry once the portal has
     * taken it, so we don't double-report and a failed send doesn't lose it.
     */
    private static String[] readPersistedError(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String msg = p.getString(KEY_ERR_MSG, null);
            long at = p.getLong(KEY_ERR_AT, 0L);
            // A message without a positive timestamp is ignored. The time is returned as a decimal
            // string so sendOnce can compare it exactly after the POST.
            if (msg != null && at > 0L) {
                return new String[]{ msg, Long.toString(at) };
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Blocking POST. Returns true on HTTP 2xx; false when the portal URL is empty, no
     * WebView cookies are available yet, or the request fails.
     */
    static boolean sendOnce(Context context, String fcmToken) {
        Context app = context.getApplicationContext();
        // Trailing slashes are stripped, e.g. "host/app//" becomes "host/app", so the path joins
        // with exactly one slash.
        String base = app.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
        if (base.isEmpty()) return false;
        String endpoint = base + "/pagination/mobile_device_heartbeat.php";

        // The cookie string is copied into the Cookie header below. Without it nothing is sent and
        // false comes back, which makes the worker return retry.
        String cookies = CookieManager.getInstance().getCookie(base);
        if (cookies == null || cookies.isEmpty()) {
            // No authenticated session in WebView yet — nothing to heartbeat about.
            return false;
        }

        // Collect device state. Every field is best-effort; missing values are simply
        // omitted from the JSON body.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm != null && pm.isInteractive();
        String networkKind = guessNetworkKind(app);
        int batteryPct = readBatteryPercent(app);
        long nowMs = SystemClock.elapsedRealtime();
        // Seconds since this process started, both times taken on the elapsed-since-boot clock.
        long uptimeSec = (nowMs - android.os.Process.getStartElapsedRealtime()) / 1000L;
        // Example: an alert at 100000 ms with now at 165500 ms gives 65. -1 means no alert in this
        // process's life, and the field is then omitted.
        long alertAgeSec = lastAlertElapsedMs > 0L ? Math.max(0L, (nowMs - lastAlertElapsedMs) / 1000L) : -1L;

        // Try to read the exemption / restriction state; unknown values are omitted from
        // the body so the server can tell "unknown" from "false".
        int batteryOptIgnoring = -1;     // -1 unknown, 0 optimized (bad), 1 whitelisted
        int backgroundRestricted = -1;   // -1 unknown, 0 not restricted, 1 restricted (bad)
        int dozeIdle = -1;               // -1 unknown, 0 active, 1 idle/doze (bad)
        // Both calls share one try, so if the first throws, dozeIdle also stays -1.
        if (pm != null) {
            try {
                batteryOptIgnoring = pm.isIgnoringBatteryOptimizations(app.getPackageName()) ? 1 : 0;
                dozeIdle = pm.isDeviceIdleMode() ? 1 : 0;
            } catch (Exception ignored) {}
        }
        try {
            // isBackgroundRestricted exists only from API 28 (P); older devices leave the field
            // unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) backgroundRestricted = am.isBackgroundRestricted() ? 1 : 0;
            }
        } catch (Exception ignored) {}

        try {
            JSONObject body = new JSONObject();
            if (fcmToken != null && !fcmToken.isEmpty()) body.put("token", fcmToken);
            // device_id joins the model and OS release with ';', e.g. model "X" on release "14"
            // sends "X;14".
            body.put("device_id", Build.MODEL + ";" + Build.VERSION.RELEASE);
            body.put("package_name", "com.ixdavan.airlertmessagewall");
            body.put("version_code", BuildConfig.VERSION_CODE);
            body.put("foreground", foreground);
            body.put("screen_on", screenOn);
            body.put("ldb_in_view", ldbInView);
            body.put("network_kind", networkKind);
            // Optional values use -1 for unknown and are left out of the body in that case, so the
            // server sees absence rather than false or zero.
            if (batteryPct >= 0) body.put("battery_pct", batteryPct);
            body.put("app_uptime_sec", uptimeSec);
            if (alertAgeSec >= 0) body.put("last_alert_age", alertAgeSec);
            if (batteryOptIgnoring >= 0) body.put("battery_opt_whitelisted", batteryOptIgnoring);
            if (backgroundRestricted >= 0) body.put("background_restricted", backgroundRestricted);
            if (dozeIdle >= 0) body.put("doze_idle", dozeIdle);
            String[] persistedError = readPersistedError(app);
            if (persistedError != null) {
                body.put("last_error_msg", persistedError[0]);
                try {
                    long at = Long.parseLong(persistedError[1]);
                    // The error time is stored in ms and sent in seconds, e.g. 5999 becomes 5.
                    body.put("last_error_at", at / 1000L);
                } catch (NumberFormatException ignored) {}
            }

            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Accept", "application/json")
                    .header("Cookie", cookies)
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();

            // execute() blocks the calling thread, so this must run off the main thread, as the
            // worker does. Try-with-resources closes the response.
            try (Response response = PortalHttp.CLIENT.newCall(request).execute()) {
                // Pick up any rotated session cookies the server may include.
                PortalHttp.mergeSetCookieIntoWebView(app, response);
                boolean ok = response.isSuccessful();
                // Cleared only if no newer error was recorded while this one was being sent.
                if (ok && persistedError != null) {
                    SharedPreferences p = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // The timestamp serves as the identity of the stored error. A recordError
                    // during the POST changes it, the strings differ, and the newer entry stays
                    // for the next heartbeat.
                    if (persistedError[1].equals(Long.toString(p.getLong(KEY_ERR_AT, 0L)))) {
                        p.edit().remove(KEY_ERR_MSG).remove(KEY_ERR_AT).apply();
                    }
                }
                return ok;
            }
        } catch (Exception ignored) {
            // Any failure, including JSON building or the network call, reports false so the
            // worker asks for a retry.
            return false;
        }
    }

    /** Best-effort network kind: "wifi" / "cellular" / "ethernet" / "none" / "unknown". */
    private static String guessNetworkKind(Context app) {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Null capabilities are reported as "none". Transports are checked in order, so a
            // network with both Wi-Fi and cellular reports "wifi".
            if (caps == null) return "none";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "unknown";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /** 0..100, or -1 when the {@link BatteryManager} sticky broadcast is unavailable. */
    private static int readBatteryPercent(Context app) {
        try {
            // Registering a null receiver only returns the last sticky battery broadcast; nothing
            // stays registered.
            Intent batt = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt == null) return -1;
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            // Example: level 45 on scale 50 gives round(0.9 * 100) = 90.
            return Math.round((float) level / scale * 100f);
        } catch (Exception ignored) {
            return -1;
        }
    }
}
