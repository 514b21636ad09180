/*
 * Handles a tap on the saved-list repeat notification. The broadcast carries no extras, so the
 * receiver works from stored state: it hands the acknowledgement to SavedListAckFromNotification,
 * then cancels the heads-up notification.
 */
package com.ixdavan.airlertmessagewall;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/** Tap on a saved-list notification: acknowledge the first unacked scoped row. */
public class SavedListNotifyAckReceiver extends BroadcastReceiver {

    public static PendingIntent pendingAckIntent(Context context, int requestCode) {
        Intent i = new Intent(context, SavedListNotifyAckReceiver.class);
        // Android 12 and later require each PendingIntent to state its mutability.
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per requestCode.
        return PendingIntent.getBroadcast(context, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SavedListAckFromNotification.acknowledgeNewestScopedAndResync(context);
        NotificationManagerCompat.from(context)
                .cancel(ChimeNotifier.NOTIFICATION_ID_SAVED_LIST_HEADSUP);
    }
}
