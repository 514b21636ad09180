/*
 * Makes one network fetch of the feed and compares the rows with a stored cursor and with the
 * previous poll's archive. Each new row raises a chime notification, oldest first. The cursor then
 * moves to the newest row timestamp and the fetched rows replace the archive, so the next poll
 * uses both as its baseline. Must run off the main thread; with no connection or no rows it
 * changes nothing.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One blocking poll of the portal feed while an NCD/GNC wall is open (see
 * {@link NcdGncSessionService}): rows newer than the feed poll cursor, or new in its second, each
 * get one chime.
 */
final class FeedPoller {

    private FeedPoller() {}

    @WorkerThread
    static void pollOnce(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!NetworkConnectivityHelper.hasInternet(app)) {
            return;
        }
        // Null also covers "no session cookie".
        JSONArray rows = OfflineFeedArchiver.fetchFeedRows(app);
        if (rows == null) {
            return;
        }
        SessionPrefs prefs = new SessionPrefs(app);
        long cursor = prefs.getFeedPollCursor();
        // Starts at the cursor, so a poll with no newer rows leaves it unchanged and skips the
        // write.
        long newest = cursor;
        // Timestamps have one-second resolution, so a row in the cursor's second is new unless the
        // previous poll's rows (the stored archive) held it.
        Set<Long> previous = new HashSet<>();
        for (OfflineMessagesActivity.OfflineRow r : OfflineFeedArchiver.loadArchivedRows(app)) {
            previous.add(r.feedDataId);
        }
        // Rows come newest first; walking backwards posts the oldest alert first.
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null) {
                continue;
            }
            long ts = OfflineMessagesActivity.OfflineRow.parsePortalTimestampMs(o.optString("timestamp", ""));
            // An unreadable timestamp reads 0 and is skipped.
            if (ts < cursor || (ts == cursor && previous.contains(o.optLong("data_id", 0L)))) {
                continue;
            }
            newest = Math.max(newest, ts);
            // With no cursor (first poll, or after sign-out) rows only set the cursor.
            if (cursor > 0L) {
                ChimeNotifier.showChimeForDataId(
                        app,
                        app.getString(R.string.notify_feed_title_hub, o.optString("hub_name", "")),
                        o.optString("data", ""),
                        o.optString("tier", ""),
                        String.valueOf(o.optLong("data_id", 0L)));
            }
        }
        // An empty first feed starts the cursor now, so the next row still alerts.
        if (newest == 0L) {
            newest = System.currentTimeMillis();
        }
        if (newest != cursor) {
            prefs.setFeedPollCursor(newest);
        }
        // Stored even when nothing was new, so the archive always mirrors the latest feed for the
        // next same-second check.
        OfflineFeedArchiver.store(app, rows);
    }
}
