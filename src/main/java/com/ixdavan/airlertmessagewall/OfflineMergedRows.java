/*
 * Builds the offline message list by joining archived feed rows with local SMS, call-log and
 * pasted rows, then sorting newest first and keeping one row per stableId. load and loadLocalOnly
 * differ only in whether the archive is included. Both pass a fresh list to newestFirstUnique,
 * which filters and sorts that list in place.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins the saved-list sources, newest first by sortKeyMs, one row per stable id.
 */
public final class OfflineMergedRows {

    private OfflineMergedRows() {}

    /** Archived feed rows plus the local rows. */
    static List<OfflineMessagesActivity.OfflineRow> load(Context c) {
        List<OfflineMessagesActivity.OfflineRow> all =
                new ArrayList<>(OfflineFeedArchiver.loadArchivedRows(c));
        // Archive rows come first, so when an id appears in both sources with the same sortKeyMs,
        // the archived row is the one kept.
        all.addAll(local(c));
        return newestFirstUnique(all);
    }

    /** Inbox SMS, call log and pasted rows. */
    static List<OfflineMessagesActivity.OfflineRow> loadLocalOnly(Context c) {
        return newestFirstUnique(local(c));
    }

    private static List<OfflineMessagesActivity.OfflineRow> local(Context c) {
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        out.addAll(SmsInboxMerge.loadSmsRows(c));
        out.addAll(CallLogInboxMerge.loadCallLogRows(c));
        JSONArray pasted = OfflinePastedMessagesStore.loadAll(c);
        for (int i = 0; i < pasted.length(); i++) {
            JSONObject o = pasted.optJSONObject(i);
            OfflineMessagesActivity.OfflineRow r =
                    o != null ? OfflineMessagesActivity.OfflineRow.fromPastedJson(o) : null;
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    /** Stable sort, so equal times keep source order; the first row of each id is kept. */
    private static List<OfflineMessagesActivity.OfflineRow> newestFirstUnique(
            List<OfflineMessagesActivity.OfflineRow> rows) {
        rows.removeIf(r -> r == null);
        // List.sort is stable, so rows with equal times keep the order archive, SMS, call log,
        // pasted.
        rows.sort((a, b) -> Long.compare(b.sortKeyMs, a.sortKeyMs));
        Set<String> ids = new HashSet<>();
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        for (OfflineMessagesActivity.OfflineRow r : rows) {
            // Set.add returns false for an id already seen, so later duplicates are dropped; after
            // the sort, this means the newest copy of each id wins.
            if (ids.add(r.stableId)) {
                out.add(r);
            }
        }
        return out;
    }
}
