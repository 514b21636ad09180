package com.ixdavan.airlertmessagewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

/**
 * On an incoming SMS, notifies {@link SavedListAlertCoordinator} when {@link OfflineSmsPrefs} merge or
 * {@link OfflineSavedAlertsPrefs} chime is enabled. {@link #goAsync()} keeps the broadcast alive until that
 * delayed work has run.
 */
public class SmsForSavedMessagesReceiver extends BroadcastReceiver {

    /** Delay before checking the inbox after an SMS arrives. */
    private static final long INBOX_SETTLE_MS = 900;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        // The delayed work outlives this call, so it uses the application context.
        Context app = context.getApplicationContext();
        // Returning before goAsync() avoids holding the broadcast when neither feature wants the
        // SMS.
        if (!OfflineSmsPrefs.isMergeEnabled(app)
                && !OfflineSavedAlertsPrefs.isChimeForNewEnabled(app)) {
            return;
        }
        final PendingResult pending = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                SavedListAlertCoordinator.onInboxMayHaveChanged(app);
            } finally {
                if (pending != null) {
                    pending.finish();
                }
            }
        }, INBOX_SETTLE_MS);
    }
}
