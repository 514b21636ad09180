/*
 * Stores the chime preferences in one private SharedPreferences file: the picked sound URI, the
 * synthesized profile index and a scope that decides which alert tiers chime. Out-of-range scope
 * and profile values are replaced on both read and write, and tier strings are compared after
 * trimming and lowercasing.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public final class ChimeSoundPrefs {

    /**
     * Each scope lets fewer tiers chime than the one before; stored ints outside 0..2 read back as
     * SCOPE_ALL.
     */
    public static final int SCOPE_ALL = 0;
    public static final int SCOPE_EVENTS_ALERTS = 1;
    public static final int SCOPE_EMERGENCY_ONLY = 2;

    private static final String PREFS = "airlert_chime_sound";
    private static final String KEY_URI = "notification_sound_uri";
    private static final String KEY_WEB_PROFILE = "web_chime_profile_index";
    private static final String KEY_SCOPE = "chime_scope";

    private ChimeSoundPrefs() {}

    /** null when no sound URI is stored or it cannot be parsed. */
    public static Uri getSoundUri(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String s = sp.getString(KEY_URI, null);
        // A stored empty string counts as no sound, the same as a missing key.
        if (s == null || s.isEmpty()) return null;
        try {
            return Uri.parse(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void setSoundUri(Context context, Uri uri) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (uri == null) {
            sp.edit().remove(KEY_URI).apply();
            return;
        }
        // Stored as its string form, which ChimeNotifier.channelId hashes into the channel id, so
        // a new value means a new channel on the next ensureChannel.
        sp.edit().putString(KEY_URI, uri.toString()).apply();
    }

    public static int getChimeScope(Context context) {
        int scope = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_SCOPE, SCOPE_ALL);
        if (scope < SCOPE_ALL || scope > SCOPE_EMERGENCY_ONLY) return SCOPE_ALL;
        return scope;
    }

    public static void setChimeScope(Context context, int scope) {
        int safe = scope;
        if (safe < SCOPE_ALL || safe > SCOPE_EMERGENCY_ONLY) safe = SCOPE_ALL;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SCOPE, safe).apply();
    }

    /** Whether a chime should play for the given tier under the current chime scope. */
    public static boolean shouldPlayChimeForTier(Context context, String tier) {
        int scope = getChimeScope(context);
        if (scope == SCOPE_ALL) return true;
        // A null or blank tier counts as "all", which chimes only under SCOPE_ALL; under
        // SCOPE_EVENTS_ALERTS, " Alert " becomes "alert" and chimes while "info" does not.
        String t = tier == null ? "all" : tier.trim().toLowerCase();
        if (t.isEmpty()) t = "all";
        if (scope == SCOPE_EMERGENCY_ONLY) {
            return isEmergencyTier(t);
        }
        /* SCOPE_EVENTS_ALERTS: emergency plus event/alert tiers. */
        return isEmergencyTier(t)
                || "events".equals(t)
                || "event".equals(t)
                || "alert".equals(t);
    }

    public static boolean isEmergencyTier(String tier) {
        if (tier == null) return false;
        String t = tier.trim().toLowerCase();
        // Ignores case and surrounding spaces, so " Critical " counts as emergency.
        return "emergency".equals(t) || "critical".equals(t);
    }

    /** Index into the ChimeProfilePlayer profile list (0..11), defaulting to 2. */
    public static int getWebChimeProfileIndex(Context context) {
        Context app = context.getApplicationContext();
        int i = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_WEB_PROFILE, 2);
        // Missing or out-of-range stored values read as 2, while the setter stores 0 for
        // out-of-range input.
        if (i < 0 || i >= ChimeProfilePlayer.PROFILE_COUNT) return 2;
        return i;
    }

    public static void setWebChimeProfileIndex(Context context, int index) {
        int safe = index;
        if (safe < 0 || safe >= ChimeProfilePlayer.PROFILE_COUNT) safe = 0;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_WEB_PROFILE, safe).apply();
    }
}
