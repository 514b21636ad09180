/*
 * Filters merged saved-list rows in two passes. applyCombo keeps the rows that match the stored
 * combo mode, treating a row as feed when its stableId starts with "feed:" and every other row as
 * SMS or paste. apply then drops the ids on the ignore list. Both build new lists in input order
 * and leave the input list unchanged.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Which merged rows the saved list shows: the combo mode, then the ignored ids. Order is kept.
 */
public final class SavedMessagesPolicy {

    private SavedMessagesPolicy() {}

    /** Rows the current combo shows, in order; null rows are dropped. */
    public static List<OfflineMessagesActivity.OfflineRow> applyCombo(
            Context c, List<OfflineMessagesActivity.OfflineRow> rows) {
        int mode = OfflineSavedComboPrefs.getMode(c);
        int hub = OfflineSavedComboPrefs.getHubForHubModes(c);
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        for (OfflineMessagesActivity.OfflineRow r : rows) {
            if (r == null) {
                continue;
            }
            // stableId must be non-null here, since startsWith is called on it.
            boolean feed = r.stableId.startsWith("feed:");
            boolean keep;
            // Example with hub 5: mode 2 keeps an SMS row and a hub-5 feed row but drops a hub-7
            // feed row; mode 3 keeps only the hub-5 feed row; mode 0 or any unknown value keeps
            // all three.
            switch (mode) {
                case 1:
                    keep = feed;
                    break;
                case 2:
                    keep = !feed || r.hubId == hub;
                    break;
                case 3:
                    keep = feed && r.hubId == hub;
                    break;
                case 4:
                    keep = !feed;
                    break;
                default:
                    keep = true;
            }
            if (keep) {
                out.add(r);
            }
        }
        return out;
    }

    /** {@link #applyCombo} less the ignored ids. */
    public static List<OfflineMessagesActivity.OfflineRow> apply(
            Context c, List<OfflineMessagesActivity.OfflineRow> rows) {
        // The ignored set is read once for the whole pass.
        Set<String> ignored = OfflineSavedIgnorePrefs.getIgnored(c);
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        for (OfflineMessagesActivity.OfflineRow r : applyCombo(c, rows)) {
            if (!ignored.contains(r.stableId)) {
                out.add(r);
            }
        }
        return out;
    }
}
