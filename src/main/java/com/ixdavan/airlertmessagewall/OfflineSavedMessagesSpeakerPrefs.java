/*
 * Stores a single saved-list speaker switch in its own private preferences file, read through the
 * application context.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved-list speaker switch (default on); when off, saved-list chimes are silent.
 */
public final class OfflineSavedMessagesSpeakerPrefs {

    private static final String PREFS = "airlert_offline_saved_speaker";
    private static final String K_ON = "speaker_on";

    private OfflineSavedMessagesSpeakerPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isSpeakerOn(Context c) {
        // Defaults to true, so saved-list chimes sound until the switch is turned off.
        return prefs(c).getBoolean(K_ON, true);
    }

    public static void setSpeakerOn(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_ON, on).apply();
    }
}
