package com.ixdavan.airlertmessagewall;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * ACK path from a notification.
 *
 * <p><strong>Scan order:</strong> skip acked rows, take the first unacked scoped row in list order,
 * add that stable id, stop chime + repeat FGS, re-run {@link SavedListAlertCoordinator#onInboxMayHaveChanged}
 * so any still-unacked row re-arms the repeat.
 */
public final class SavedListAckFromNotification {

    private SavedListAckFromNotification() {}

    /**
     * First unacked saved-list row id within {@link SavedMessagesPolicy} for the current combo,
     * or {@code null} if every scoped row is already acked.
     */
    public static String newestUnackedScopedStableId(Context context) {
        List<OfflineMessagesActivity.OfflineRow> allRows = OfflineMergedRows.load(context);
        List<OfflineMessagesActivity.OfflineRow> scoped = SavedMessagesPolicy.apply(context, allRows);

        Set<String> acked = OfflineSavedAlertsPrefs.getAckIds(context);

        // Scoped but not yet acknowledged.
        for (OfflineMessagesActivity.OfflineRow row : scoped) {
            // Null rows are skipped. The first match in scoped list order wins, the same rule
            // applyRepeatState uses, so the acked row is the current repeat target.
            if (row != null && !acked.contains(row.stableId)) {
                return row.stableId;
            }
        }
        return null;
    }

    /** Ack the first unacked scoped row, stop repeat, then {@code onInboxMayHaveChanged}. */
    public static void acknowledgeNewestScopedAndResync(Context context) {
        Context app = context.getApplicationContext();
        String stableId = newestUnackedScopedStableId(app);
        // A null id means every scoped row is already acked; nothing is acknowledged, but chime
        // and repeat are still stopped below.
        if (stableId != null) {
            OfflineSavedAlertsPrefs.acknowledge(app, Collections.singleton(stableId));
        }
        // Everything is stopped before the resync, so the re-arm starts from a cleared state.
        SavedListChime.stopRepeat();
        SavedListChime.stopAll(app);
        SavedListRepeatForegroundService.stopNow(app);
        // Re-apply policy: if another line is still unacked, the repeat slot is re-armed.
        SavedListAlertCoordinator.onInboxMayHaveChanged(app);
    }
}
