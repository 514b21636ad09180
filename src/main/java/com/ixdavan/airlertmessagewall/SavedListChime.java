/*
 * Plays saved-list chimes through ChimeProfilePlayer, gated by the saved-list speaker switch, and
 * runs a repeating chime on a main-thread Handler. Only one repeat exists at a time: the static
 * repeat field holds the current Runnable, startRepeat stops any earlier one first, and stopRepeat
 * removes its pending post. The speaker switch and the chime profile are read again on every tick,
 * so changes take effect without a restart.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Saved-list chime: one-shot, and the repeat that SavedListRepeatForegroundService runs. */
public final class SavedListChime {

    /**
     * Main looper, so every repeat tick runs on the main thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Runnable repeat;

    private SavedListChime() {}

    /** One chime with the web profile, only while the saved-list speaker is on. */
    public static void playOnce(Context context) {
        play(context, false);
    }

    /** @param repeatTick bypasses the chime guard, whose gap is longer than the repeat delay */
    private static void play(Context context, boolean repeatTick) {
        Context app = context.getApplicationContext();
        if (!OfflineSavedMessagesSpeakerPrefs.isSpeakerOn(app)) return;
        ChimeProfilePlayer.playOnce(
                app, ChimeSoundPrefs.getWebChimeProfileIndex(app), false, repeatTick);
    }

    /** Chimes once per repeat delay, first after one delay, until stopRepeat. */
    static void startRepeat(Context context) {
        stopRepeat();
        Context app = context.getApplicationContext();
        repeat = new Runnable() {
            @Override
            public void run() {
                // A Runnable that has already been replaced by stopRepeat or a newer startRepeat
                // returns here instead of posting itself again.
                if (repeat != this) return;
                play(app, true);
                // The delay is worked out again each tick from the current profile.
                HANDLER.postDelayed(this, repeatDelayMs(app));
            }
        };
        HANDLER.postDelayed(repeat, repeatDelayMs(app));
    }

    private static long repeatDelayMs(Context app) {
        return ChimeProfilePlayer.estimateRepeatDelayMs(
                ChimeSoundPrefs.getWebChimeProfileIndex(app), false);
    }

    public static void stopRepeat() {
        if (repeat != null) {
            HANDLER.removeCallbacks(repeat);
            repeat = null;
        }
    }

    /** Stops the repeat and all sound, except while an emergency alarm is pending. */
    public static void stopAll(Context context) {
        stopRepeat();
        Context app = context.getApplicationContext();
        // While an emergency alarm is pending its sound keeps playing; only the saved-list repeat
        // is ended.
        if (!EmergencyPendingPrefs.hasPending(app)) ChimeProfilePlayer.stopAll(app);
    }
}
