/*
 * Keeps the emergency alarm's state in one private preferences file: a set of pending rule keys,
 * the time the set last went from empty to non-empty, and an unread counter. Every change to the
 * set goes through writeRules, which starts or ends the episode timestamp in the same edit.
 * isEpisodeExpired compares that timestamp with the cap.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pending emergency rules (rule keys), the start of the current alarm episode, and the unread
 * event count.
 */
public final class EmergencyPendingPrefs {

    private static final String PREFS = "airlert_emergency_pending";
    private static final String K_RULES = "pending_rules";
    private static final String K_EPISODE_START_MS = "episode_start_ms";
    private static final String K_UNREAD = "unread_events";

    /** An episode older than this stops ringing, so a forgotten alarm cannot ring for ever. */
    static final long EPISODE_CAP_MS = 60L * 60L * 1000L;

    private EmergencyPendingPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> readRules(Context c) {
        // Copied because the set returned by getStringSet must not be modified; callers change the
        // copy and hand it to writeRules.
        return new HashSet<>(prefs(c).getStringSet(K_RULES, Collections.emptySet()));
    }

    /** Writes the set; the episode starts when the set stops being empty and ends when it empties. */
    private static void writeRules(Context c, Set<String> before, Set<String> after) {
        // The sets are compared only for emptiness, so adding to a non-empty set keeps the first
        // start time and the cap counts from the episode's first alert.
        SharedPreferences.Editor e = prefs(c).edit().putStringSet(K_RULES, after);
        if (after.isEmpty()) {
            e.remove(K_EPISODE_START_MS);
        } else if (before.isEmpty()) {
            e.putLong(K_EPISODE_START_MS, System.currentTimeMillis());
        }
        e.apply();
    }

    public static void addPendingRule(Context c, String ruleKey) {
        // Rules left over from an expired episode are dropped so the new alert starts a fresh one.
        Set<String> before = isEpisodeExpired(c) ? new HashSet<>() : readRules(c);
        Set<String> after = new HashSet<>(before);
        after.add(ruleKey);
        // After an expiry before is empty, so writeRules stamps a new start; a rule added 61
        // minutes into an episode replaces the old set and restarts the clock.
        writeRules(c, before, after);
    }

    public static void acknowledgeRule(Context c, String ruleKey) {
        Set<String> before = readRules(c);
        Set<String> after = new HashSet<>(before);
        after.remove(ruleKey);
        writeRules(c, before, after);
    }

    public static boolean hasPending(Context c) {
        return !readRules(c).isEmpty();
    }

    /** Replaces the set with the page's JSON array of rule ids; unparsable text changes nothing. */
    public static void applySyncJson(Context c, String json) {
        if (json == null) return;
        Set<String> after = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Blank and whitespace-only ids are dropped, so [" a ", ""] yields {a}.
                String id = arr.optString(i, "").trim();
                if (!id.isEmpty()) after.add(id);
            }
        } catch (JSONException e) {
            return;
        }
        // An empty array clears the set and ends the episode, just as clearPending does.
        writeRules(c, readRules(c), after);
    }

    /** Clears every pending rule and the episode. */
    public static void clearPending(Context c) {
        writeRules(c, readRules(c), new HashSet<>());
    }

    public static boolean isEpisodeExpired(Context c) {
        long start = prefs(c).getLong(K_EPISODE_START_MS, 0L);
        // A missing start reads 0 and never counts as expired.
        return start > 0L && System.currentTimeMillis() - start > EPISODE_CAP_MS;
    }

    /** Same key for the same title and body, trimmed and case-insensitive. */
    public static String ruleKeyFromMessage(String title, String body) {
        String t = title == null ? "" : title.trim();
        String b = body == null ? "" : body.trim();
        // Example: title " Fire " and body "Hall B" give "msg:fire\nhall b"; the newline keeps ("a
        // b", "c") apart from ("a", "b c").
        return ("msg:" + t + "\n" + b).toLowerCase(Locale.ROOT);
    }

    public static void incrementUnreadEvents(Context c) {
        // A missing count reads 0, so the first event stores 1.
        prefs(c).edit().putInt(K_UNREAD, getUnreadEventCount(c) + 1).apply();
    }

    public static void clearUnreadEvents(Context c) {
        prefs(c).edit().remove(K_UNREAD).apply();
    }

    public static int getUnreadEventCount(Context c) {
        return prefs(c).getInt(K_UNREAD, 0);
    }
}
