/*
 * Keeps the saved-list combo (mode and hub) and a derived feed hub filter in one private
 * preferences file. setModeAndHub writes all three in a single edit, so the feed filter always
 * matches the combo it was written with. applyToFeedPrefs recomputes the filter from the stored
 * mode and hub. The migration runs its body once per install, guarded by a flag it sets on its
 * first run.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved-list filter: mode 0 all feed+SMS, 1 all feed only, 2 hub feed+SMS, 3 hub feed only,
 * 4 SMS/paste only; the hub is used by modes 2 and 3. The feed hub filter (sent by
 * OfflineFeedArchiver) follows the combo: the combo hub in modes 2 and 3, -1 (all) otherwise.
 */
public final class OfflineSavedComboPrefs {

    private static final String PREFS = "airlert_offline_saved_combo";
    private static final String K_MODE = "mode";
    private static final String K_HUB = "hub";
    private static final String K_FEED_HUB = "feed_hub_filter";
    private static final String K_MIGRATED = "legacy_hub_migrated";

    private OfflineSavedComboPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getMode(Context c) {
        return prefs(c).getInt(K_MODE, 0);
    }

    /**
     * Returns -1 when no hub has been chosen.
     */
    public static int getHubForHubModes(Context c) {
        return prefs(c).getInt(K_HUB, -1);
    }

    /** Hub id the feed request filters by; -1 means all hubs. */
    public static int getFeedHubFilter(Context c) {
        return prefs(c).getInt(K_FEED_HUB, -1);
    }

    public static void setModeAndHub(Context c, int mode, int hubId) {
        prefs(c).edit()
                .putInt(K_MODE, mode)
                .putInt(K_HUB, hubId)
                .putInt(K_FEED_HUB, feedHubFor(mode, hubId))
                .apply();
    }

    /** Sets the feed hub filter from the stored combo. */
    public static void applyToFeedPrefs(Context c) {
        prefs(c).edit().putInt(K_FEED_HUB, feedHubFor(getMode(c), getHubForHubModes(c))).apply();
    }

    /** Once only: a stored feed hub filter with no combo saved becomes mode 2 with that hub. */
    public static void migrateFromLegacyHubFilterIfNeeded(Context c) {
        SharedPreferences sp = prefs(c);
        if (sp.getBoolean(K_MIGRATED, false)) {
            return;
        }
        // The flag goes into the same edit whether or not anything migrates, so every later call
        // returns early.
        SharedPreferences.Editor e = sp.edit().putBoolean(K_MIGRATED, true);
        int legacy = sp.getInt(K_FEED_HUB, -1);
        // A combo is filled in only when none was ever saved and the old filter named a hub above
        // 0. Example: a stored filter of 7 with no mode becomes mode 2, hub 7; a stored -1 or 0
        // leaves the mode at its default of 0.
        if (!sp.contains(K_MODE) && legacy > 0) {
            e.putInt(K_MODE, 2).putInt(K_HUB, legacy);
        }
        e.apply();
    }

    private static int feedHubFor(int mode, int hubId) {
        // Example: mode 3 with hub 7 gives 7; mode 1 with hub 7 gives -1, so the feed request
        // covers all hubs.
        return (mode == 2 || mode == 3) ? hubId : -1;
    }
}
