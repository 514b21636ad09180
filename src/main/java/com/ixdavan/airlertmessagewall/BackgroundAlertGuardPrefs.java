/*
 * Stores two device-local flags in their own SharedPreferences file. One says whether the
 * background alert guard is on; it reads true until setEnabled writes a value. The other says
 * whether its prompt was shown; it starts unset, so shouldShowPrompt returns true until
 * markPromptShown runs.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

public final class BackgroundAlertGuardPrefs {
    private static final String PREFS = "airlert_background_guard";
    private static final String K_ENABLED = "enabled_v1";
    private static final String K_PROMPT_SHOWN = "prompt_shown_v1";

    private BackgroundAlertGuardPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Default ON. */
    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean(K_ENABLED, true);
    }

    public static void setEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean(K_ENABLED, enabled).apply();
    }

    public static boolean shouldShowPrompt(Context c) {
        return !prefs(c).getBoolean(K_PROMPT_SHOWN, false);
    }

    public static void markPromptShown(Context c) {
        prefs(c).edit().putBoolean(K_PROMPT_SHOWN, true).apply();
    }
}
