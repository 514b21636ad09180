package com.ixdavan.airlertmessagewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

/**
 * When a phone call ends (state transitions to IDLE), schedules a refresh of the call-log
 * merge and the optional chime for new saved alerts, provided either is enabled and
 * {@code READ_CALL_LOG} is granted.
 */
public class CallForSavedMessagesReceiver extends BroadcastReceiver {
    private static final long CALL_LOG_SETTLE_MS = 1400L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only the transition to IDLE, i.e. hang-up, triggers work; ringing and off-hook
        // broadcasts are ignored.
        if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) return;

        Context appCtx = context.getApplicationContext();
        if (!OfflineCallLogPrefs.isMergeEnabled(appCtx) && !OfflineSavedAlertsPrefs.isChimeForNewEnabled(appCtx)) {
            return;
        }
        if (!CallLogInboxMerge.hasReadCallLogPermission(appCtx)) return;

        // Call Log Provider may lag a beat after hang-up; defer, then recompute inbox + optional chime.
        final PendingResult pending = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                SavedListAlertCoordinator.onInboxMayHaveChanged(appCtx);
            } finally {
                // finish() sits in finally, so the pending result is released even if the
                // coordinator throws.
                if (pending != null) pending.finish();
            }
        }, CALL_LOG_SETTLE_MS);
    }
}
