/*
 * Keeps a last-handled version code and a hard-refresh flag in private SharedPreferences. When a
 * launch reports a higher version, prepareForVersion clears the WebView cache and web storage once
 * and raises the flag. The flag stays set until markHardRefreshComplete clears it. Separately,
 * withCacheBust appends a timestamp query to portal URLs.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Clears the WebView cache and web storage once per app version, and appends a cache-bust query
 * to portal URLs.
 */
public final class WebViewPortalCacheRefresh {
    private static final String PREFS = "airlert_web_cache_refresh_v1";
    private static final String K_HANDLED_VERSION = "handled_version_code";
    private static final String K_FORCE_HARD_REFRESH = "force_hard_refresh";

    private WebViewPortalCacheRefresh() {
    }

    /**
     * @return true when this launch should append a cache-busting query to the portal URL.
     */
    public static boolean prepareForVersion(Context ctx, WebView web, int versionCode) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to 0 when unset, so on first run any positive version code triggers a clear.
        int handled = p.getInt(K_HANDLED_VERSION, 0);
        boolean alreadyForced = p.getBoolean(K_FORCE_HARD_REFRESH, false);
        // For the same or an older version, nothing is cleared. The stored flag is returned, so a
        // hard refresh that was never marked complete carries over to later launches.
        if (versionCode <= handled) {
            return alreadyForced;
        }
        if (web != null) {
            // Ensure next navigations avoid stale HTTP cache entries.
            web.clearCache(true);
        }
        // Errors are ignored so that the version and flag are still recorded below.
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Exception ignored) {
        }
        p.edit()
                .putInt(K_HANDLED_VERSION, versionCode)
                .putBoolean(K_FORCE_HARD_REFRESH, true)
                .apply();
        return true;
    }

    /** Clears the hard-refresh flag. */
    public static void markHardRefreshComplete(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_FORCE_HARD_REFRESH, false)
                .apply();
    }

    public static boolean shouldHardRefresh(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_FORCE_HARD_REFRESH, false);
    }

    public static String withCacheBust(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Locale.US keeps case folding the same regardless of the device's language.
        String lower = url.toLowerCase(Locale.US);
        if (!lower.contains("/iot_live") && !lower.contains("iot_live_gate.php")) {
            return url;
        }
        // The current time makes each returned URL unique. For example, ".../iot_live/a.html?x=1"
        // becomes "...?x=1&_apkvc=" followed by the milliseconds.
        String token = "_apkvc=" + System.currentTimeMillis();
        if (url.indexOf('?') >= 0) {
            return url + "&" + token;
        }
        return url + "?" + token;
    }
}
