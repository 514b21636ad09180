/*
 * Queues hub acknowledgements as a JSON array string in a private SharedPreferences file, with one
 * entry per stable id. enqueue rewrites the queue without any older entry for that id. A replay
 * first takes loadAll as a snapshot and posts the entries, then passes the ones that still failed
 * to saveAfterReplay, which adds back anything queued in the meantime. Every public method locks
 * the class, so each read-modify-write is whole, but the replay itself runs between two separate
 * locked calls.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hub acknowledgements that could not be posted yet; replayed by
 * PortalNurseUiLogClient.flushPendingAcks. One entry per stable id.
 */
public final class OfflinePendingHubAckStore {

    private static final String PREFS = "airlert_offline_pending_hub_ack";
    private static final String K_QUEUE = "queue_json";

    private OfflinePendingHubAckStore() {}

    /**
     * A read-only view of one queued entry; missing keys become "" or 0 instead of failing.
     */
    static final class PendingHubAck {
        final String stableId;
        final int hubId;
        final String hubDisplay;
        final String origMsg;
        final String origWhen;
        final long origDataId;

        PendingHubAck(JSONObject o) {
            stableId = o.optString("stable_id", "");
            hubId = o.optInt("hub_id", 0);
            hubDisplay = o.optString("hub_display", "");
            origMsg = o.optString("orig_msg", "");
            origWhen = o.optString("orig_when", "");
            // Stored as a string, "" when there is no data id.
            origDataId = o.optLong("orig_data_id", 0L);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unreadable stored text reads as an empty queue.
     */
    private static JSONArray read(Context c) {
        try {
            return new JSONArray(prefs(c).getString(K_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Queues one ack; an earlier entry with the same stable id is replaced. */
    public static synchronized void enqueue(
            Context c,
            int hubId,
            String stableId,
            String hubDisplay,
            String origMsg,
            String origWhen,
            long origDataId) {
        JSONArray old = read(c);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            // Dropping the old entry and appending the new one moves a re-queued id to the end of
            // the queue.
            if (o != null && !stableId.equals(o.optString("stable_id"))) {
                next.put(o);
            }
        }
        try {
            JSONObject o = new JSONObject();
            o.put("stable_id", stableId);
            o.put("hub_id", hubId);
            o.put("hub_display", hubDisplay);
            o.put("orig_msg", origMsg);
            o.put("orig_when", origWhen);
            // Ids of 0 or less are written as "", which the PendingHubAck constructor reads back
            // as 0.
            o.put("orig_data_id", origDataId > 0 ? String.valueOf(origDataId) : "");
            next.put(o);
        } catch (Exception ignored) {
        }
        saveAll(c, next);
    }

    public static synchronized List<PendingHubAck> loadAll(Context c) {
        JSONArray arr = read(c);
        List<PendingHubAck> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                out.add(new PendingHubAck(o));
            }
        }
        return out;
    }

    /**
     * Saves rows, the replayed entries that still failed, in place of the replayed snapshot;
     * entries queued since the snapshot was loaded stay queued.
     */
    public static synchronized void saveAfterReplay(
            Context c, JSONArray rows, List<PendingHubAck> snapshot) {
        // Example: the snapshot holds A and B, and A still failed, so rows is [A]. C was queued
        // during the replay, so the current queue is [A, B, C], and the saved queue becomes [A,
        // C]. rows itself is extended in place.
        Set<String> replayed = new HashSet<>();
        for (PendingHubAck p : snapshot) {
            replayed.add(p.stableId);
        }
        JSONArray now = read(c);
        for (int i = 0; i < now.length(); i++) {
            JSONObject o = now.optJSONObject(i);
            if (o != null && !replayed.contains(o.optString("stable_id"))) {
                rows.put(o);
            }
        }
        saveAll(c, rows);
    }

    /** Replaces the whole queue. */
    public static synchronized void saveAll(Context c, JSONArray rows) {
        // The given array is written exactly as it is, without removing duplicate ids.
        prefs(c).edit().putString(K_QUEUE, rows.toString()).apply();
    }
}
