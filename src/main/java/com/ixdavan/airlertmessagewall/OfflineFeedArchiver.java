/*
 * Fetches the portal's saved-messages feed using the WebView's session cookie and keeps the last
 * good "rows" array as text in a private SharedPreferences file. refreshAsync runs fetchFeedRows
 * on its own thread, and store replaces the text only when the result is non-null. Readers use
 * snapshotJson for the raw text or loadArchivedRows for parsed rows. A failed fetch never clears
 * the archive, so the offline list keeps showing the previous rows. The hub filter from
 * OfflineSavedComboPrefs decides which feed is fetched and therefore which rows are archived.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline archive of the portal's saved-messages feed ({@link #FEED_PATH}): one SharedPreferences
 * file holding the last fetched rows as JSON array text.
 */
final class OfflineFeedArchiver {

    static final String FEED_PATH = "/pagination/mobile_saved_messages_feed.php";

    private static final String PREFS = "airlert_offline_feed_archive";
    private static final String KEY_ROWS = "rows_json";

    private OfflineFeedArchiver() {}

    /**
     * Fetches the feed on a new thread and stores it; onDone then runs on the main thread, also
     * when the fetch failed (the old archive stays).
     */
    static void refreshAsync(@NonNull Context ctx, @Nullable Runnable onDone) {
        // Only the application context is captured by the thread, so an Activity passed in is not
        // held while the request runs.
        Context app = ctx.getApplicationContext();
        new Thread(
                        () -> {
                            JSONArray rows = fetchFeedRows(app);
                            if (rows != null) {
                                store(app, rows);
                            }
                            if (onDone != null) {
                                // onDone is posted only after store has been called, and store
                                // uses apply, so a read inside onDone already sees the new text.
                                new Handler(Looper.getMainLooper()).post(onDone);
                            }
                        },
                        "airlert-feed-archive")
                .start();
    }

    /**
     * Blocking GET of the feed for the feed hub filter. Null without a session cookie, on a
     * non-2xx answer, "success" not true, or any error.
     */
    @Nullable
    static JSONArray fetchFeedRows(@NonNull Context ctx) {
        // Trailing slashes are stripped so the path joins with exactly one slash; for example, a
        // base ending in "//" loses both before FEED_PATH is appended.
        String base = ctx.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
        String cookies = CookieManager.getInstance().getCookie(base);
        // Without a cookie for the base, no request is made at all.
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        int hub = OfflineSavedComboPrefs.getFeedHubFilter(ctx);
        // A hub filter of 0 or less adds no hub_id parameter, so the unfiltered feed is fetched; a
        // filter of 5 adds "?hub_id=5".
        String url = base + FEED_PATH + (hub > 0 ? "?hub_id=" + hub : "");
        try {
            Request req =
                    new Request.Builder()
                            .url(url)
                            .header("Cookie", cookies)
                            .header("Accept", "application/json")
                            .get()
                            .build();
            try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
                // This runs on every answer, before the status check, so failed answers are passed
                // to it too.
                PortalHttp.mergeSetCookieIntoWebView(ctx, resp);
                if (!resp.isSuccessful() || resp.body() == null) {
                    return null;
                }
                JSONObject js = new JSONObject(resp.body().string());
                if (!js.optBoolean("success", false)) {
                    return null;
                }
                // Returns null when "rows" is missing or is not an array, and refreshAsync treats
                // that as a failure.
                return js.optJSONArray("rows");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the archive with these rows. */
    static void store(@NonNull Context ctx, @NonNull JSONArray rows) {
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ROWS, rows.toString())
                .apply();
    }

    /** Stored JSON array text, "" when nothing is stored. */
    @NonNull
    static String snapshotJson(@NonNull Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ROWS, "");
    }

    /** The stored rows through OfflineRow.fromJson; empty when none or unreadable. */
    @NonNull
    static List<OfflineMessagesActivity.OfflineRow> loadArchivedRows(@NonNull Context ctx) {
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        String raw = snapshotJson(ctx);
        if (raw.isEmpty()) {
            return out;
        }
        // A parse error ends the loop early but keeps the rows already added; entries that are not
        // objects are skipped.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(OfflineMessagesActivity.OfflineRow.fromJson(o));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
