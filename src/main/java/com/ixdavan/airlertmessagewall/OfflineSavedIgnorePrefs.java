/*
 * Holds the set of stable ids that are hidden from the saved list, in a private preferences file.
 * Reads return new HashSet copies and writes store a copy, so no instance is shared with
 * SharedPreferences. addIgnored reads the set, adds one id and writes the whole set back.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stable ids the user chose to hide from the saved list.
 */
public final class OfflineSavedIgnorePrefs {

    private static final String PREFS = "airlert_offline_saved_ignore";
    private static final String K_IDS = "ignored_ids";

    private OfflineSavedIgnorePrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A copy the caller may change. */
    public static Set<String> getIgnored(Context c) {
        return new HashSet<>(prefs(c).getStringSet(K_IDS, Collections.emptySet()));
    }

    public static boolean isIgnored(Context c, String stableId) {
        // Copies the full stored set on every call; a caller testing many ids can call getIgnored
        // once instead.
        return getIgnored(c).contains(stableId);
    }

    public static void addIgnored(Context c, String stableId) {
        Set<String> ids = getIgnored(c);
        ids.add(stableId);
        setAll(c, ids);
    }

    public static void clearAll(Context c) {
        // Removing the key makes getIgnored fall back to its empty default.
        prefs(c).edit().remove(K_IDS).apply();
    }

    /** Replaces the whole ignored set. */
    public static void setAll(Context c, Set<String> ids) {
        prefs(c).edit().putStringSet(K_IDS, new HashSet<>(ids)).apply();
    }
}
