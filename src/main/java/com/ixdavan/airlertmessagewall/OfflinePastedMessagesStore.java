/*
 * Keeps pasted messages as one JSON array string in a private SharedPreferences file. append reads
 * the whole array, adds one object and writes everything back. Both methods lock the class, so two
 * appends cannot read the same array and lose a row.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Messages pasted from SMS, stored as a JSON array in the shape OfflineRow.fromPastedJson reads.
 */
public final class OfflinePastedMessagesStore {

    private static final String PREFS = "airlert_offline_pasted";
    private static final String K_ROWS = "rows_json";

    private OfflinePastedMessagesStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized JSONArray loadAll(Context c) {
        try {
            return new JSONArray(prefs(c).getString(K_ROWS, "[]"));
        } catch (Exception e) {
            // Unreadable stored text reads as empty, so the next append writes an array holding
            // only the new row.
            return new JSONArray();
        }
    }

    /** Stores one pasted message under a new unique id. */
    public static synchronized void append(
            Context c, String hubLine, long sortMs, String whenDisplay, String body, int hubId) {
        JSONArray arr = loadAll(c);
        try {
            JSONObject o = new JSONObject();
            // Each append gets a random UUID, so pasting the same text twice gives two rows with
            // different ids.
            o.put("id", UUID.randomUUID().toString());
            o.put("hub_line", hubLine);
            o.put("hub_id", hubId);
            o.put("when_display", whenDisplay);
            o.put("body", body);
            o.put("sort_ms", sortMs);
            arr.put(o);
        } catch (Exception ignored) {
        }
        prefs(c).edit().putString(K_ROWS, arr.toString()).apply();
    }
}
