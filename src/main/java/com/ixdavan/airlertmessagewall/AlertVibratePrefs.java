package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-alert incoming vibration modes:
 * <ul>
 *   <li>{@link #VIBRATE_OFF} — no extra haptic from this feature.</li>
 *   <li>{@link #VIBRATE_WITH_CHIME} — short haptic pulses with each chime (default).</li>
 *   <li>{@link #VIBRATE_CONTINUOUS_EMERGENCY} — continuous vibration for Emergency-class alerts.</li>
 *   <li>{@link #VIBRATE_ONLY} — vibrate only.</li>
 * </ul>
 */
public final class AlertVibratePrefs {

    private static final String PREFS = "airlert_alert_vibrate";
    private static final String KEY_MODE = "vibrate_mode";

    public static final int VIBRATE_OFF = 0;
    public static final int VIBRATE_WITH_CHIME = 1;
    public static final int VIBRATE_CONTINUOUS_EMERGENCY = 2;
    public static final int VIBRATE_ONLY = 3;

    private AlertVibratePrefs() {}

    public static int getMode(Context c) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int v = sp.getInt(KEY_MODE, VIBRATE_WITH_CHIME);
        // A stored value outside 0..3 reads back as VIBRATE_WITH_CHIME.
        if (v < VIBRATE_OFF || v > VIBRATE_ONLY) return VIBRATE_WITH_CHIME;
        return v;
    }

    public static void setMode(Context c, int mode) {
        // Out-of-range input is saved as VIBRATE_WITH_CHIME, matching what getMode would return.
        int m = (mode < VIBRATE_OFF || mode > VIBRATE_ONLY) ? VIBRATE_WITH_CHIME : mode;
        c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_MODE, m).apply();
    }

    public static boolean isVibrateOnly(Context c) {
        return getMode(c) == VIBRATE_ONLY;
    }

    /** When true, short haptic pulses accompany the chime (standard + Vibrate only modes). */
    public static boolean shouldPulseWithChime(Context c) {
        int m = getMode(c);
        // VIBRATE_CONTINUOUS_EMERGENCY does not pulse with the chime; only modes 1 and 3 do.
        return m == VIBRATE_WITH_CHIME || m == VIBRATE_ONLY;
    }

    public static boolean shouldContinuousEmergency(Context c) {
        return getMode(c) == VIBRATE_CONTINUOUS_EMERGENCY;
    }
}
