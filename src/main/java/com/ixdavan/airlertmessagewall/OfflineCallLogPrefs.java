/*
 * Keeps four on/off settings for merging the device call log into the offline list, each read and
 * written straight through one private SharedPreferences file, with merging off and all three call
 * kinds on until they are set.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Call-log merge switch (default off) and the missed / incoming / outgoing filters (default on).
 */
public final class OfflineCallLogPrefs {

    private static final String PREFS = "airlert_offline_call_log";
    private static final String K_MERGE = "merge_enabled";
    private static final String K_MISSED = "include_missed";
    private static final String K_INCOMING = "include_incoming";
    private static final String K_OUTGOING = "include_outgoing";

    private OfflineCallLogPrefs() {}

    /**
     * Every getter and setter opens the file here, and the defaults live only in the getters, so a
     * key never written reads as its default.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isMergeEnabled(Context c) {
        return prefs(c).getBoolean(K_MERGE, false);
    }

    /**
     * apply writes to disk in the background, but a getter called right after already sees the new
     * value because the in-memory copy is updated at once.
     */
    public static void setMergeEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_MERGE, on).apply();
    }

    public static boolean includeMissed(Context c) {
        return prefs(c).getBoolean(K_MISSED, true);
    }

    public static void setIncludeMissed(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_MISSED, on).apply();
    }

    public static boolean includeIncoming(Context c) {
        return prefs(c).getBoolean(K_INCOMING, true);
    }

    public static void setIncludeIncoming(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_INCOMING, on).apply();
    }

    public static boolean includeOutgoing(Context c) {
        return prefs(c).getBoolean(K_OUTGOING, true);
    }

    public static void setIncludeOutgoing(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_OUTGOING, on).apply();
    }
}
