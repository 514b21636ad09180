/*
 * Records each app open, with its time and whether it was offline, as a JSON array in one
 * SharedPreferences file, and answers counts over a rolling 7-day window. recent is the single
 * filter that the writer and every reader go through. Old entries therefore leave the counts at
 * once and leave storage on the next recordMainOpen.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dated app opens (online or offline) for the gate card's 7-day stats.
 */
public final class OfflineLaunchStats {

    private static final String PREFS = "airlert_offline_launch_stats";
    private static final String K_OPENS = "opens_json";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    private static final long WINDOW_MS = 7L * 24 * 60 * 60 * 1000;

    private OfflineLaunchStats() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Opens of the last 7 days, each {"t": ms, "off": bool}. */
    private static JSONArray recent(Context c) {
        long cutoff = System.currentTimeMillis() - WINDOW_MS;
        JSONArray out = new JSONArray();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(K_OPENS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // An entry with no "t" reads as 0 and so falls before the cutoff and is dropped;
                // an entry exactly at the cutoff is kept.
                if (o != null && o.optLong("t", 0L) >= cutoff) {
                    out.put(o);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Stores one open now and drops opens older than 7 days. */
    public static synchronized void recordMainOpen(Context c, boolean offline) {
        // The read, prune, append and write happen under the class lock, so two opens recorded
        // together cannot overwrite each other.
        JSONArray arr = recent(c);
        try {
            arr.put(new JSONObject().put("t", System.currentTimeMillis()).put("off", offline));
        } catch (Exception ignored) {
        }
        prefs(c).edit().putString(K_OPENS, arr.toString()).apply();
    }

    public static int totalOpensLast7Days(Context c) {
        return recent(c).length();
    }

    public static int offlineOpensLast7Days(Context c) {
        JSONArray arr = recent(c);
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            // recent only puts non-null objects, so optJSONObject cannot return null here.
            if (arr.optJSONObject(i).optBoolean("off", false)) {
                n++;
            }
        }
        return n;
    }

    /** Rounded percentage of offline opens; 0 when there are none. */
    public static int offlineOpenPercentLast7Days(Context c) {
        int total = totalOpensLast7Days(c);
        // Float division is rounded; for example, 3 offline opens out of 7 gives 42.86 and returns
        // 43. The two counts read the store separately.
        return total == 0 ? 0 : Math.round(100f * offlineOpensLast7Days(c) / total);
    }
}
