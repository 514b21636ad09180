/*
 * Stores the saved-list alert settings in one private SharedPreferences file: two boolean
 * switches, two sets of stable ids (acknowledged and seen), and one string id that the repeat
 * chime targets. Every method reaches the file through the application context, so any Context
 * gives the same store. Writes use apply(), which updates memory at once and disk in the
 * background. Sets are always read back as fresh HashSet copies, so callers can change what they
 * receive without touching the stored instance.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Saved-list alert switches, acknowledged and seen stable ids, and the repeat target id.
 */
public final class OfflineSavedAlertsPrefs {

    private static final String PREFS = "airlert_offline_saved_alerts";
    private static final String K_CHIME_NEW = "chime_for_new";
    private static final String K_REPEAT = "repeat_until_ack";
    private static final String K_ACK = "ack_ids";
    private static final String K_SEEN = "seen_ids";
    private static final String K_REPEAT_ID = "repeat_newest_stable_id";

    private OfflineSavedAlertsPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Copy of a stored set; the stored instance must not be changed. */
    private static Set<String> readSet(Context c, String key) {
        // getStringSet hands back the stored instance, so it is copied here. The empty default
        // gives an empty, changeable copy when the key is absent.
        return new HashSet<>(prefs(c).getStringSet(key, Collections.emptySet()));
    }

    public static boolean isChimeForNewEnabled(Context c) {
        return prefs(c).getBoolean(K_CHIME_NEW, false);
    }

    public static void setChimeForNewEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_CHIME_NEW, on).apply();
    }

    public static boolean isRepeatUntilAck(Context c) {
        return prefs(c).getBoolean(K_REPEAT, false);
    }

    public static void setRepeatUntilAck(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_REPEAT, on).apply();
    }

    /** Adds ids to the acknowledged set. */
    public static void acknowledge(Context c, Set<String> ids) {
        // Read-modify-write of the whole set: the copy is merged and written back as a new
        // instance. Adding an id that is already present leaves the stored set unchanged.
        Set<String> all = readSet(c, K_ACK);
        all.addAll(ids);
        prefs(c).edit().putStringSet(K_ACK, all).apply();
    }

    public static Set<String> getAckIds(Context c) {
        return readSet(c, K_ACK);
    }

    public static boolean isAcknowledged(Context c, String stableId) {
        return readSet(c, K_ACK).contains(stableId);
    }

    /** A copy the caller may change. */
    public static Set<String> getSeenIds(Context c) {
        return readSet(c, K_SEEN);
    }

    public static void replaceSeen(Context c, Set<String> ids) {
        // A copy of ids is stored, so later changes to the caller's set are not saved.
        prefs(c).edit().putStringSet(K_SEEN, new HashSet<>(ids)).apply();
    }

    /** The row the repeat service chimes for; null when none. */
    public static String getRepeatNewestStableId(Context c) {
        return prefs(c).getString(K_REPEAT_ID, null);
    }

    public static void setRepeatNewestStableId(Context c, String stableId) {
        // Passing null to putString is documented to remove the key, so a null stableId behaves
        // like clearRepeatNewestStableId.
        prefs(c).edit().putString(K_REPEAT_ID, stableId).apply();
    }

    public static void clearRepeatNewestStableId(Context c) {
        prefs(c).edit().remove(K_REPEAT_ID).apply();
    }
}
