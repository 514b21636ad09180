package com.ixdavan.airlertmessagewall;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saved-list "new alert" policy — single chime channel + one optional repeater.
 *
 * <p>Chimes once per merge that brings new scoped, unacked rows, and keeps the repeat on the
 * first unacked scoped row only.
 */
public final class SavedListAlertCoordinator {

    private SavedListAlertCoordinator() {}

    /** Re-merge from disk then {@link #onMergedRowsReady}. */
    public static void onInboxMayHaveChanged(Context context) {
        Context app = context.getApplicationContext();
        onMergedRowsReady(app, OfflineMergedRows.load(app));
    }

    /**
     * Main decision pass after the merged row list is known.
     *
     * <p><strong>Order matters:</strong>
     * <ol>
     *   <li>Migrate legacy hub-filter prefs (see {@link OfflineSavedComboPrefs}).</li>
     *   <li>Baseline: if <em>nothing</em> has ever been "seen", only snapshot {@code allIds} as
     *       seen <strong>without</strong> a "new" chime — even if scoped is non-empty.</li>
     *   <li>{@code newIds = allIds - seen}, then fold all ids into the seen set
     *       (never re-chime old ids).</li>
     *   <li>{@code alert = newIds ∩ scoped - ack} — chime / heads-up only for rows in the
     *       current scope; off-scope ids stay in seen.</li>
     * </ol>
     *
     * @param rows all merged rows; the combo scope is applied here via {@link SavedMessagesPolicy#apply}.
     */
    public static void onMergedRowsReady(Context context, List<OfflineMessagesActivity.OfflineRow> rows) {
        Context app = context.getApplicationContext();
        OfflineSavedComboPrefs.migrateFromLegacyHubFilterIfNeeded(app);
        List<OfflineMessagesActivity.OfflineRow> scoped = SavedMessagesPolicy.apply(app, rows);

        Set<String> allIds = new HashSet<>();
        for (OfflineMessagesActivity.OfflineRow r : rows) {
            allIds.add(r.stableId);
        }
        Set<String> scopedIds = new HashSet<>();
        for (OfflineMessagesActivity.OfflineRow r : scoped) {
            scopedIds.add(r.stableId);
        }

        Set<String> seen = OfflineSavedAlertsPrefs.getSeenIds(app);
        // The baseline runs only when seen is empty and disk has rows. If both are empty, control
        // falls through with no new ids and no chime.
        if (seen.isEmpty() && !allIds.isEmpty()) {
            // Very first successful disk load (or cleared prefs): freeze baseline silently.
            OfflineSavedAlertsPrefs.replaceSeen(app, allIds);
            // The baseline never calls playOnce, but the repeat can still arm for rows that are
            // already unacked and in scope.
            if (OfflineSavedAlertsPrefs.isChimeForNewEnabled(app)) {
                applyRepeatState(app, scoped);
            } else {
                SavedListChime.stopAll(app);
                OfflineSavedAlertsPrefs.clearRepeatNewestStableId(app);
                SavedListRepeatForegroundService.stopNow(app);
            }
            return;
        }

        Set<String> newIds = new HashSet<>(allIds);
        // Example: allIds {a,b,c} and seen {a,b} give newIds {c}.
        newIds.removeAll(seen);

        // Always fold full disk ids into seen — backlog / off-scope never replays later.
        seen.addAll(allIds);
        // Seen is saved before the chime-enabled check, so ids that arrive while chimes are off
        // never chime later.
        OfflineSavedAlertsPrefs.replaceSeen(app, seen);

        if (!OfflineSavedAlertsPrefs.isChimeForNewEnabled(app)) {
            SavedListChime.stopAll(app);
            OfflineSavedAlertsPrefs.clearRepeatNewestStableId(app);
            SavedListRepeatForegroundService.stopNow(app);
            return;
        }

        // Intersect with scope and exclude ack'd — only alert for rows in the current scope.
        Set<String> alert = new HashSet<>(newIds);
        // Example: newIds {c,d}, scoped {c} and acks {} give alert {c}. Id d is now seen and will
        // not chime even if the scope widens later.
        alert.retainAll(scopedIds);
        alert.removeAll(OfflineSavedAlertsPrefs.getAckIds(app));

        if (!alert.isEmpty()) {
            // One audible hit per merge that had any alert; heads-up only if app backgrounded.
            SavedListChime.playOnce(app);
            // Only one row is shown: the first alert row in scoped order, not every new row.
            showSavedHeadsUpIfBackground(app, scoped, alert);
        }

        // Runs on every merge, even with no new alert, so scope or ack changes re-target or clear
        // the repeat.
        applyRepeatState(app, scoped);
    }

    /**
     * Heads-up for the first new unacked scoped row, in addition to the chime.
     * <p>Only when {@link AppProcessVisibility#isInForeground()} is false and the
     * user's chime scope allows "all".  Not used for the initial snapshot path.
     */
    private static void showSavedHeadsUpIfBackground(
            Context app,
            List<OfflineMessagesActivity.OfflineRow> scoped,
            Set<String> newUnacked) {
        OfflineMessagesActivity.OfflineRow currentRow = null;
        for (OfflineMessagesActivity.OfflineRow r : scoped) {
            if (r != null && newUnacked.contains(r.stableId)) {
                currentRow = r;
                break;
            }
        }
        if (currentRow == null) {
            return;
        }
        if (AppProcessVisibility.isInForeground()) {
            return;
        }
        if (!ChimeSoundPrefs.shouldPlayChimeForTier(app, "all")) {
            return;
        }
        String title = app.getString(R.string.notify_saved_list_title);
        // The body is used only when it is non-null and under 220 chars (0 to 219). Otherwise the
        // hub is used, then the title.
        String text = currentRow.body != null && currentRow.body.length() < 220
                ? currentRow.body
                : (currentRow.hub != null ? currentRow.hub : title);
        ChimeNotifier.showSavedListHeadsUp(app, title, text);
    }

    /**
     * Arms or clears the single repeat slot based on the first unacked scoped row in list order.
     * <p>After an ACK, this runs again so the next unacked line (if any) becomes the repeat target.
     */
    private static void applyRepeatState(
            Context app,
            List<OfflineMessagesActivity.OfflineRow> scoped) {
        if (!OfflineSavedAlertsPrefs.isChimeForNewEnabled(app)) {
            SavedListChime.stopAll(app);
            OfflineSavedAlertsPrefs.clearRepeatNewestStableId(app);
            SavedListRepeatForegroundService.stopNow(app);
            return;
        }

        // Repeat is off: only the repeat slot and its service are cleared; stopAll is not called
        // here.
        if (!OfflineSavedAlertsPrefs.isRepeatUntilAck(app)) {
            SavedListChime.stopRepeat();
            OfflineSavedAlertsPrefs.clearRepeatNewestStableId(app);
            SavedListRepeatForegroundService.stopNow(app);
            return;
        }

        Set<String> acks = OfflineSavedAlertsPrefs.getAckIds(app);
        List<OfflineMessagesActivity.OfflineRow> candidates = new ArrayList<>();
        for (OfflineMessagesActivity.OfflineRow r : scoped) {
            if (r == null) {
                continue;
            }
            if (!acks.contains(r.stableId)) {
                candidates.add(r);
            }
        }

        if (candidates.isEmpty()) {
            OfflineSavedAlertsPrefs.clearRepeatNewestStableId(app);
            SavedListChime.stopRepeat();
            SavedListRepeatForegroundService.stopNow(app);
            return;
        }

        // Index 0 is the first unacked row in scoped list order. SavedListAckFromNotification
        // picks the same row, so an ACK hits the repeating row.
        String newestId = candidates.get(0).stableId;
        OfflineSavedAlertsPrefs.setRepeatNewestStableId(app, newestId);
        // The running repeat is stopped before sync so the service picks up the newly stored id.
        SavedListChime.stopRepeat();
        SavedListRepeatForegroundService.sync(app);
    }
}
