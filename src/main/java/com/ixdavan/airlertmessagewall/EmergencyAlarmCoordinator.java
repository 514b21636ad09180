/*
 * Gives one entry point to the emergency alarm. start leaves it to the repeat service's sync to
 * decide from the pending rules whether to run. stop silences the players and the service but
 * keeps the rules, and clearAllAndStop empties the rules as well.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

/** Starts and silences the emergency alarm (the repeat service, which also vibrates). */
public final class EmergencyAlarmCoordinator {

    private EmergencyAlarmCoordinator() {}

    public static void start(Context context) {
        EmergencyRepeatForegroundService.sync(context.getApplicationContext());
    }

    /** Stops sound, vibration and the repeat service; pending rules stay. */
    public static void stop(Context context) {
        Context app = context.getApplicationContext();
        ChimeProfilePlayer.stopAll(app);
        EmergencyRepeatForegroundService.stopNow(app);
    }

    public static void clearAllAndStop(Context context) {
        EmergencyPendingPrefs.clearPending(context);
        stop(context);
    }
}
