/*
 * Plays one chime for an alert, either as a synthesized tone sequence or as the picked phone
 * sound, and drives vibration and a looping preview. playOnce checks silence and vibrate-only,
 * applies a 3 s overlap guard and posts the work to the main-thread handler. playOnceOnMainThread
 * then marks the chime as playing and hands off to playBuiltIn or playUri. Static fields hold one
 * MediaPlayer, one ToneGenerator, the preview loop and the overlap state, and a new sound releases
 * whichever of those it replaces. stopAll and stopPreviewLoop tear that shared state down.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Numbered chime profiles only — index 0–10 = synthesized tones; 11 = phone UI picker URI.
 */
public final class ChimeProfilePlayer {

    /**
     * playOnceOnMainThread maps indexes outside 0..PROFILE_COUNT-1 to 0.
     */
    public static final int PROFILE_COUNT = 12;
    public static final int PROFILE_PHONE_SOUND = 11;

    /** Minimum gap between chime starts (ms). */
    private static final long MIN_CHIME_GAP_MS = 3000L;

    /**
     * Main-looper handler on which playback, the scheduled tone steps, the generator release, the
     * chimePlaying reset and the preview loop run.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static ToneGenerator toneGenerator;
    private static Runnable previewLoop;
    /**
     * Overlap guard: chimePlaying stays set for the hold time computed in markChimeStarted, and
     * lastChimeStartedAt is in uptime ms; volatile because playOnce reads them on the caller's
     * thread.
     */
    private static volatile boolean chimePlaying;
    private static volatile long lastChimeStartedAt;

    private ChimeProfilePlayer() {}

    /** Respects silent / vibrate-only. */
    public static void playOnce(Context context, int profileIndex, boolean emergencyStream) {
        playOnce(context, profileIndex, emergencyStream, false);
    }

    /** @param manualPreview bypasses the overlap guard */
    public static void playOnce(
            Context context,
            int profileIndex,
            boolean emergencyStream,
            boolean manualPreview) {
        Context app = context.getApplicationContext();
        if (AlertSilencePrefs.shouldBlockAlertsNow(app)) return;
        if (AlertVibratePrefs.isVibrateOnly(app)) {
            pulseVibrate(app, emergencyStream);
            return;
        }
        // A chime stamped at uptime 10,000 blocks non-preview calls until 13,000, and for as long
        // as chimePlaying is still set.
        long now = SystemClock.uptimeMillis();
        if (!manualPreview) {
            if (chimePlaying || (now - lastChimeStartedAt) < MIN_CHIME_GAP_MS) return;
        }
        // Stamped on the caller's thread before posting, so a second call arriving before the
        // handler runs is already blocked by the gap test.
        lastChimeStartedAt = now;
        HANDLER.post(() ->
                playOnceOnMainThread(app, profileIndex, emergencyStream, manualPreview));
    }

    private static void markChimeStarted(int profileIndex, boolean emergencyStream) {
        chimePlaying = true;
        int profile = profileIndex;
        // Only used for timing: the phone sound and invalid indexes are timed as profile 2 on the
        // emergency stream and profile 0 otherwise.
        if (profile < 0 || profile >= PROFILE_COUNT || profile == PROFILE_PHONE_SOUND) {
            profile = emergencyStream ? 2 : 0;
        }
        int[] seq = toneSequence(profile, emergencyStream);
        // Profile 2 sums to 1,600 + 120 = 1,720 ms, below the 3,000 ms floor, so chimePlaying is
        // held for 3,000 ms.
        long durationMs = sumDurations(seq, seq.length) + 120L;
        long holdMs = Math.max(durationMs, MIN_CHIME_GAP_MS);
        HANDLER.postDelayed(() -> chimePlaying = false, holdMs);
    }

    private static void playOnceOnMainThread(
            Context context,
            int profileIndex,
            boolean emergencyStream) {
        playOnceOnMainThread(context, profileIndex, emergencyStream, false);
    }

    private static void playOnceOnMainThread(
            Context context,
            int profileIndex,
            boolean emergencyStream,
            boolean manualPreview) {
        // playOnce has just stamped lastChimeStartedAt, so the time test nearly always passes and
        // this return depends on chimePlaying having been set by another chime since.
        if (!manualPreview
                && chimePlaying
                && (SystemClock.uptimeMillis() - lastChimeStartedAt) < MIN_CHIME_GAP_MS) {
            return;
        }
        // Drops any MediaPlayer still held before a new sound starts; a held ToneGenerator is
        // released in playBuiltIn.
        releasePlayer();
        int profile = profileIndex;
        // Unlike markChimeStarted, an invalid index plays profile 0 here even on the emergency
        // stream.
        if (profile < 0 || profile >= PROFILE_COUNT) profile = 0;
        if (profile == PROFILE_PHONE_SOUND) {
            markChimeStarted(profile, emergencyStream);
            // A null stored URI is handled in playUri by falling back to a system default.
            playUri(context, ChimeSoundPrefs.getSoundUri(context), emergencyStream);
            return;
        }
        markChimeStarted(profile, emergencyStream);
        playBuiltIn(context, profile, emergencyStream);
    }

    private static void playUri(Context context, Uri uri, boolean emergencyStream) {
        if (uri == null) {
            // The alarm default is used on the emergency stream and the notification default
            // otherwise; if that is also null, built-in profile 2 or 0 plays.
            uri = RingtoneManager.getDefaultUri(
                    emergencyStream ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            playBuiltIn(context, emergencyStream ? 2 : 0, emergencyStream);
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(
                    emergencyStream ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(
                                    emergencyStream
                                            ? AudioAttributes.USAGE_ALARM
                                            : AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            player.setDataSource(context, uri);
            // prepare() is synchronous on the main thread; any failure here, such as an unreadable
            // URI, goes to the catch and plays built-in profile 2 or 0.
            player.prepare();
            player.start();
            // The player releases itself when playback ends rather than staying held until the
            // next chime.
            player.setOnCompletionListener(mp -> releasePlayer());
            if (AlertVibratePrefs.shouldPulseWithChime(context)) {
                pulseVibrate(context, emergencyStream);
            }
        } catch (Exception ignored) {
            releasePlayer();
            playBuiltIn(context, emergencyStream ? 2 : 0, emergencyStream);
        }
    }

    private static void playBuiltIn(Context context, int profileIndex, boolean emergencyStream) {
        releaseToneGenerator();
        int stream =
                emergencyStream ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
        try {
            final ToneGenerator gen = new ToneGenerator(stream, ToneGenerator.MAX_VOLUME);
            toneGenerator = gen;
            int[] seq = toneSequence(profileIndex, emergencyStream);
            // Each tone is posted at the sum of the durations before it: profile 3 starts tones at
            // 0, 90 and 180 ms, and the generator is released at 90 + 90 + 200 + 80 = 460 ms.
            for (int i = 0; i < seq.length; i += 2) {
                final int toneCode = seq[i];
                final int duration = seq[i + 1];
                int delay = i == 0 ? 0 : sumDurations(seq, i);
                HANDLER.postDelayed(() -> {
                    // Read at run time, so a release in between (stopPreviewLoop, stopAll or the
                    // next chime) drops the remaining tones, and a later sequence's generator
                    // plays none of them.
                    if (toneGenerator == gen) gen.startTone(toneCode, duration);
                }, delay);
            }
            int total = sumDurations(seq, seq.length);
            HANDLER.postDelayed(() -> {
                if (toneGenerator == gen) releaseToneGenerator();
            }, total + 80L);
            // The vibration starts right after the tones are scheduled, alongside them rather than
            // after.
            if (AlertVibratePrefs.shouldPulseWithChime(context)) {
                pulseVibrate(context, emergencyStream);
            }
        } catch (Exception ignored) {
            // If the generator cannot be created, no tone plays and no vibration pulse is sent.
            releaseToneGenerator();
        }
    }

    /** Sums the durations (odd entries) of the tone/duration pairs before index end. */
    private static int sumDurations(int[] seq, int end) {
        int sum = 0;
        // Bounded by both end and the length, so an end of seq.length sums every duration; profile
        // 0 with end 2 gives 180.
        for (int i = 1; i < end && i < seq.length; i += 2) sum += seq[i];
        return sum;
    }

    /** Tone/duration pairs for a profile. */
    private static int[] toneSequence(int profileIndex, boolean emergency) {
        // The emergency flag does not change the sequence; index 11 and unknown values fall to the
        // default pair.
        switch (profileIndex) {
            case 1:
                return new int[] {
                    ToneGenerator.TONE_PROP_BEEP, 120,
                    ToneGenerator.TONE_PROP_BEEP2, 180
                };
            case 2:
                return new int[] {
                    ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400,
                    ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 400,
                    ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400,
                    ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 400
                };
            case 3:
                return new int[] {
                    ToneGenerator.TONE_DTMF_A, 90,
                    ToneGenerator.TONE_DTMF_D, 90,
                    ToneGenerator.TONE_DTMF_S, 200
                };
            case 4:
                return new int[] {
                    ToneGenerator.TONE_CDMA_ABBR_ALERT, 500,
                    ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE, 500
                };
            case 5:
                return new int[] {
                    ToneGenerator.TONE_PROP_BEEP, 80,
                    ToneGenerator.TONE_PROP_BEEP, 80,
                    ToneGenerator.TONE_PROP_BEEP, 120
                };
            case 6:
                return new int[] {
                    ToneGenerator.TONE_PROP_ACK, 150,
                    ToneGenerator.TONE_PROP_ACK, 150
                };
            case 7:
                return new int[] {
                    ToneGenerator.TONE_PROP_BEEP2, 100
                };
            case 8:
                return new int[] {
                    ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 350
                };
            case 9:
                return new int[] {
                    ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 300,
                    ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300,
                    ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 300,
                    ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300
                };
            case 10:
                return new int[] {
                    ToneGenerator.TONE_DTMF_1, 60,
                    ToneGenerator.TONE_DTMF_3, 60
                };
            case 0:
            default:
                return new int[] {
                    ToneGenerator.TONE_PROP_BEEP2, 180,
                    ToneGenerator.TONE_PROP_BEEP, 220
                };
        }
    }

    /** Loops chime until stopPreviewLoop(). */
    public static void startPreviewLoop(
            Context context,
            int profileIndex,
            boolean emergencyStream) {
        // Clears any earlier loop and sound, so only one preview runs at a time.
        stopPreviewLoop();
        Context app = context.getApplicationContext();
        playOnce(app, profileIndex, emergencyStream, true);
        previewLoop = new Runnable() {
            @Override
            public void run() {
                // A null field means stopPreviewLoop has run, so the loop ends without
                // rescheduling.
                if (previewLoop == null) return;
                playOnce(app, profileIndex, emergencyStream, true);
                int durationMs = estimateProfileDurationMs(profileIndex, emergencyStream);
                // The period is the estimated length plus 400 ms, with a 3 s floor: profile 2 on
                // the emergency stream gives max(2,100, 3,000) = 3,000 ms.
                HANDLER.postDelayed(this, Math.max(durationMs + 400L, 3000L));
            }
        };
        int durationMs = estimateProfileDurationMs(profileIndex, emergencyStream);
        HANDLER.postDelayed(previewLoop, Math.max(durationMs + 400L, 3000L));
    }

    public static int estimateRepeatDelayMs(int profileIndex, boolean emergencyStream) {
        // Profile 4 gives 1,100 + 1,200 = 2,300 ms.
        return estimateProfileDurationMs(profileIndex, emergencyStream) + 1200;
    }

    public static void stopPreviewLoop() {
        if (previewLoop != null) {
            HANDLER.removeCallbacks(previewLoop);
            previewLoop = null;
        }
        releasePlayer();
        releaseToneGenerator();
    }

    public static void pulseVibrate(Context context, boolean emergency) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // Waveform timings alternate off and on starting with a delay: emergency is two 280 ms
        // buzzes 120 ms apart, otherwise one 180 ms buzz; -1 means play once.
        long[] pattern =
                emergency
                        ? new long[] {0, 280, 120, 280}
                        : new long[] {0, 180};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    public static void startContinuousVibrate(Context context) {
        if (!AlertVibratePrefs.shouldContinuousEmergency(context)) return;
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // Repeat index 0 loops 600 ms on and 200 ms off until stopVibrate cancels it.
        long[] pattern = {0, 600, 200};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                v.vibrate(pattern, 0);
            }
        } catch (Exception ignored) {}
    }

    public static void stopVibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            try {
                // Cancels any vibration from this app, including a pulse from an ordinary chime.
                v.cancel();
            } catch (Exception ignored) {}
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }
    }

    private static void releaseToneGenerator() {
        if (toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (Exception ignored) {}
            toneGenerator = null;
        }
    }

    public static void stopAll(Context context) {
        stopPreviewLoop();
        // Resets the overlap guard so the next playOnce is not held back by a chime that was cut
        // off.
        chimePlaying = false;
        lastChimeStartedAt = 0L;
        releasePlayer();
        releaseToneGenerator();
        stopVibrate(context);
    }

    private static int estimateProfileDurationMs(int profileIndex, boolean emergencyStream) {
        // Fixed estimates rather than sums of toneSequence; every profile other than 2, 4 and 9,
        // including the phone sound, is taken as 500 ms.
        switch (profileIndex) {
            case 2:
            case 9:
                return emergencyStream ? 1700 : 1200;
            case 4:
                return 1100;
            default:
                return 500;
        }
    }
}
