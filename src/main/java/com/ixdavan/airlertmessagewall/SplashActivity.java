/*
 * Shows a launch splash, or skips it when there is no internet connection. Offline, it records the
 * open and jumps straight to MainActivity on the saved-messages portal page. Online, it spins a
 * cluster around the logo and repeatedly spawns animated texts and icons into an overlay layer,
 * then opens MainActivity after a fixed delay. The spin and spawning wait for the first global
 * layout, because they need measured view geometry. Every timer, including navigation, spawning
 * and view removal, goes through one main-thread Handler, which onDestroy clears.
 */
package com.ixdavan.airlertmessagewall;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

public class SplashActivity extends AppCompatActivity {
    /**
     * Labels picked at random by spawnTelecareLabelFromLogo.
     */
    private static final String[] SPLASH_FLY_LABELS = {
            "REST", "API", "IoT", "SMS", "Email", "TELECARE", "Voice", "PHONE OPERATOR", "SOAP", "MQTT", "HL7", "FHIR"
    };
    /**
     * Time from onCreate to navigation on the online path; spawning stops 320 ms before it.
     */
    private static final long SHOW_MS_ONLINE = 6000L;
    /**
     * All delayed work is posted here so onDestroy can drop it in a single
     * removeCallbacksAndMessages call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Texts picked at random by spawnTextFromLeft, which flies them in from the left edge toward
     * the logo.
     */
    private static final String[] PSEUDO = {
            "Bed Leaving", "Room 1", "Chair Leaving", "Convulsion", "Sitting Room", "Falls", "Call Button",
            "Door", "Reset", "Occupancy", "Stairs", "PIR", "Motion", "Telecare hub · alarm", "Responder · acknowledged"
    };

    /**
     * Baseline for the spawn loop's cutoff, taken from elapsedRealtime so it is a monotonic clock.
     */
    private long splashStartMs;
    /**
     * Stays null when onCreate returns early on the offline path, hence the null check in
     * onDestroy.
     */
    private ValueAnimator spin;
    private final Random random = new Random();
    /**
     * With a 6000 ms show and a 320 ms cutoff, the loop runs about 29 ticks if the first tick
     * fires near elapsed 0.
     */
    private static final long SPAWN_EVERY_MS = 200L;
    private static final int[] SPLASH_ICON_DRAWABLES = new int[]{
            R.drawable.ic_splash_operator,
            R.drawable.ic_splash_computer,
            R.drawable.ic_splash_phone,
            R.drawable.ic_splash_email,
            R.drawable.ic_splash_api,
            R.drawable.ic_splash_iot,
            R.drawable.ic_splash_cloud,
            R.drawable.ic_splash_sms
    };
    /**
     * Converted to pixels for each icon using the current display density, so icons keep the same
     * physical size.
     */
    private static final int FLY_ICON_SIZE_DP = 48;
    private static final float FLY_TEXT_BASE_SP = 12f;

    /**
     * Converts the anchor's visible center from screen coordinates into coordinates relative to
     * flyLayer's visible top-left. For example, a layer whose visible rect starts at (0, 80) and
     * an anchor centered at (540, 1000) give (540, 920). Because visible rects are used, clipping
     * of either view shifts the result.
     */
    private static void flyOriginInLayer(FrameLayout flyLayer, View anchor, float[] outXy) {
        Rect layerR = new Rect();
        Rect anchorR = new Rect();
        flyLayer.getGlobalVisibleRect(layerR);
        anchor.getGlobalVisibleRect(anchorR);
        outXy[0] = anchorR.exactCenterX() - layerR.left;
        outXy[1] = anchorR.exactCenterY() - layerR.top;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the offline check so both launch paths reach it.
        CrashAutoReopenScheduler.cancelPending(this);
        setContentView(R.layout.activity_splash);

        splashStartMs = SystemClock.elapsedRealtime();

        boolean online = NetworkConnectivityHelper.hasInternet(this);
        if (!online) {
            // A null state means a fresh launch; recreation after a configuration change is not
            // counted again.
            if (savedInstanceState == null) {
                OfflineLaunchStats.recordMainOpen(getApplicationContext(), true);
            }
            Intent modern = new Intent(this, MainActivity.class);
            modern.putExtra(MainActivity.EXTRA_OPEN_PORTAL_PATH, "/iot_live/saved-messages.html");
            // SINGLE_TOP reuses a MainActivity instance already at the top of the task instead of
            // stacking another.
            modern.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(modern);
            finish();
            // Called right after finish so the fade replaces the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        View offlineHint = findViewById(R.id.splash_offline_hint);
        if (offlineHint != null) {
            offlineHint.setVisibility(View.GONE);
        }

        final View spinCluster = findViewById(R.id.splash_spin_cluster);
        final View splashLogo = findViewById(R.id.splash_logo);

        // One full turn every 5.2 s at constant speed, repeating until onDestroy cancels it.
        spin = ValueAnimator.ofFloat(0f, 360f);
        spin.setDuration(5200L);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> spinCluster.setRotation((float) a.getAnimatedValue()));

        final long showMs = SHOW_MS_ONLINE;
        final FrameLayout flyLayer = findViewById(R.id.splash_fly_layer);

        // Pivot and spawn positions depend on laid-out sizes. The listener removes itself on its
        // first callback, so this block runs once.
        flyLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flyLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Rotate around the logo's geometric center.
                final float spinCx = splashLogo.getLeft() + splashLogo.getWidth() / 2f;
                final float spinCy = splashLogo.getTop() + splashLogo.getHeight() / 2f;
                spinCluster.setPivotX(spinCx);
                spinCluster.setPivotY(spinCy);
                spin.start();
                startSpawning(flyLayer, splashLogo, showMs);
            }
        });

        // This timer starts at onCreate regardless of layout timing. The spawn cutoff is measured
        // from the same start time, so spawning stops before this fires.
        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }, showMs);
    }

    /**
     * Posts a runnable that re-posts itself every SPAWN_EVERY_MS. Each tick spawns one left text
     * and one icon, then a second icon with 62% chance, a label with 52% chance, and a delayed
     * extra text with 28% chance. The chain ends once elapsed time reaches the cutoff or the
     * activity is finishing.
     */
    private void startSpawning(FrameLayout flyLayer, View splashLogo, long showDurationMs) {
        Runnable spawnRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                long elapsed = SystemClock.elapsedRealtime() - splashStartMs;
                // For example, 6000 − 320 = 5680 ms. Ticks stop then, which gives the last spawned
                // views a short head start before the screen changes.
                if (elapsed < showDurationMs - 320L) {
                    spawnTextFromLeft(flyLayer, splashLogo);
                    spawnIconFromLogo(flyLayer, splashLogo);
                    if (random.nextFloat() < 0.62f) {
                        spawnIconFromLogo(flyLayer, splashLogo);
                    }
                    if (random.nextFloat() < 0.52f) {
                        spawnTelecareLabelFromLogo(flyLayer, splashLogo);
                    }
                    maybeSpawnSecondText(flyLayer, splashLogo);
                    handler.postDelayed(this, SPAWN_EVERY_MS);
                }
            }
        };
        handler.post(spawnRunnable);
    }

    private void maybeSpawnSecondText(FrameLayout flyLayer, View splashLogo) {
        if (random.nextFloat() < 0.28f) {
            // The extra text starts 320 to 759 ms later, offsetting it from the tick's own text.
            handler.postDelayed(() -> {
                if (!isFinishing()) {
                    spawnTextFromLeft(flyLayer, splashLogo);
                }
            }, 320 + random.nextInt(440));
        }
    }

    /**
     * Each text starts just off the left edge (x = −40) at a random height and ends near the logo
     * center, shrinking as it travels.
     */
    private void spawnTextFromLeft(FrameLayout flyLayer, View splashLogo) {
        final float[] originXy = new float[2];
        flyOriginInLayer(flyLayer, splashLogo, originXy);
        final float ox = originXy[0];
        final float oy = originXy[1];
        final float h = flyLayer.getHeight();
        float startY = random.nextFloat() * h;
        // The end point is jittered around the logo center by up to ±17.5% of the logo's width and
        // ±25% of its height. For example, a 400 px wide logo gives ±70 px.
        float endXf = ox + (random.nextFloat() - 0.5f) * (splashLogo.getWidth() * 0.35f);
        float endYf = oy + (random.nextFloat() - 0.5f) * (splashLogo.getHeight() * 0.5f);
        float startXf = -40f;

        TextView tv = new TextView(this);
        tv.setText(PSEUDO[random.nextInt(PSEUDO.length)]);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMaxLines(1);
        tv.setShadowLayer(5f, 0f, 1f, 0x77000000);
        tv.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flyLayer.addView(tv, lp);

        // Measured by hand because the view has not been laid out when the animator starts. Its
        // half-size is needed to center it on the computed path point.
        tv.measure(
                View.MeasureSpec.makeMeasureSpec(flyLayer.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(flyLayer.getHeight(), View.MeasureSpec.AT_MOST));
        float halfW = tv.getMeasuredWidth() / 2f;
        float halfH = tv.getMeasuredHeight() / 2f;
        tv.setPivotX(halfW);
        tv.setPivotY(halfH);

        long duration = 2000 + random.nextInt(900);
        // Direction of the straight path, reused below as the phase of the vertical wave.
        double lineAngle = Math.atan2(endYf - startY, endXf - startXf);
        // Lies in [−0.425, 0.425). The sideways bulge arcX peaks at e = 0.5 at up to ±51 px and is
        // zero at both ends.
        double wiggle = (random.nextDouble() - 0.5) * 0.85;

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float e = easeOutCubic(t);
            float arcX = (float) (Math.sin(Math.PI * e) * wiggle * 120.0);
            // Adds one full ±18 px vertical wave over the flight, phased by the path angle.
            float arcY = (float) (Math.sin(Math.PI * e * 2.0 + lineAngle) * 18.0);
            float cx = startXf + (endXf - startXf) * e + arcX;
            float cy = startY + (endYf - startY) * e + arcY;
            tv.setTranslationX(cx - halfW);
            tv.setTranslationY(cy - halfH);
            // Shrinks from full size at e = 0 to 0.25 at e = 1.
            float scale = 0.25f + (1f - e) * 0.75f;
            tv.setScaleX(scale);
            tv.setScaleY(scale);
            // Fades in over the first 7% of time and out over the last 14%, staying fully opaque
            // in between.
            if (t < 0.07f) {
                tv.setAlpha(Math.min(1f, t / 0.07f));
            } else if (t > 0.86f) {
                tv.setAlpha(Math.max(0f, 1f - (t - 0.86f) / 0.14f));
            } else {
                tv.setAlpha(1f);
            }
        });
        anim.start();

        // Removes the view 120 ms after its animation should end, so spawned views do not pile up
        // in the layer.
        handler.postDelayed(() -> flyLayer.removeView(tv), duration + 120);
    }

    /**
     * Flies an icon from the logo center toward the edge, growing and fading out near the end.
     */
    private void spawnIconFromLogo(FrameLayout flyLayer, View splashLogo) {
        final float[] originXy = new float[2];
        flyOriginInLayer(flyLayer, splashLogo, originXy);
        final float ox = originXy[0];
        final float oy = originXy[1];
        final float lw = flyLayer.getWidth();
        final float lh = flyLayer.getHeight();
        // Set to 1.15 times the larger layer side so the end point usually falls beyond the
        // layer's edge. For example, a 1080×2000 layer gives a reach of 2300 px.
        final float reach = Math.max(lw, lh) * 1.15f;

        // Centered on straight up (−π/2), spread about ±103.5°, so icons mostly go up and sideways
        // and sometimes slightly downward.
        double baseAngle = -Math.PI / 2.0 + (random.nextDouble() - 0.5) * Math.PI * 1.15;
        float endXf = ox + (float) Math.cos(baseAngle) * reach;
        // The vertical reach is scaled by 0.75 to 1.25, varying the slope of each path.
        float endYf = oy + (float) Math.sin(baseAngle) * reach * (0.75f + random.nextFloat() * 0.5f);

        int sizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                FLY_ICON_SIZE_DP,
                getResources().getDisplayMetrics());

        AppCompatImageView iv = new AppCompatImageView(this);
        iv.setImageResource(SPLASH_ICON_DRAWABLES[random.nextInt(SPLASH_ICON_DRAWABLES.length)]);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        flyLayer.addView(iv, lp);

        iv.measure(
                View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY));
        float halfW = sizePx / 2f;
        float halfH = sizePx / 2f;
        iv.setPivotX(halfW);
        iv.setPivotY(halfH);

        // Gives a duration from 2125 ms to 3123 ms.
        long duration = (long) ((1700 + random.nextInt(800)) * 1.25f);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float e = easeOutStrongAtEdge(t);
            float cx = ox + (endXf - ox) * e;
            float cy = oy + (endYf - oy) * e;
            iv.setTranslationX(cx - halfW);
            iv.setTranslationY(cy - halfH);
            // Grows from 0.5× at the logo to 2× at the end of the path.
            float pulse = 0.5f + e * 1.5f;
            iv.setScaleX(pulse);
            iv.setScaleY(pulse);
            // Fades in over the first 6% of time and out over the last 15%.
            if (t < 0.06f) {
                iv.setAlpha(Math.min(1f, t / 0.06f));
            } else if (t > 0.85f) {
                iv.setAlpha(Math.max(0f, 1f - (t - 0.85f) / 0.15f));
            } else {
                iv.setAlpha(1f);
            }
        });
        anim.start();

        handler.postDelayed(() -> flyLayer.removeView(iv), duration + 120);
    }

    /** Fly-out labels from the logo center. */
    private void spawnTelecareLabelFromLogo(FrameLayout flyLayer, View splashLogo) {
        final float[] originXy = new float[2];
        flyOriginInLayer(flyLayer, splashLogo, originXy);
        final float ox = originXy[0];
        final float oy = originXy[1];
        final float lw = flyLayer.getWidth();
        final float lh = flyLayer.getHeight();
        final float reach = Math.max(lw, lh) * 1.15f;

        // Uses the same upward fan and reach as the icons, so labels and icons share the same
        // spread.
        double baseAngle = -Math.PI / 2.0 + (random.nextDouble() - 0.5) * Math.PI * 1.15;
        float endXf = ox + (float) Math.cos(baseAngle) * reach;
        float endYf = oy + (float) Math.sin(baseAngle) * reach * (0.75f + random.nextFloat() * 0.5f);

        TextView tv = new TextView(this);
        String label = SPLASH_FLY_LABELS[random.nextInt(SPLASH_FLY_LABELS.length)];
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        // Gives a random size from 13 sp up to just under 18 sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f + random.nextFloat() * 5f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMaxLines(1);
        tv.setShadowLayer(6f, 0f, 1f, 0x88000000);
        tv.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flyLayer.addView(tv, lp);

        tv.measure(
                View.MeasureSpec.makeMeasureSpec(flyLayer.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(flyLayer.getHeight(), View.MeasureSpec.AT_MOST));
        float halfW = tv.getMeasuredWidth() / 2f;
        float halfH = tv.getMeasuredHeight() / 2f;
        tv.setPivotX(halfW);
        tv.setPivotY(halfH);

        long duration = (long) ((1700 + random.nextInt(800)) * 1.25f);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float e = easeOutStrongAtEdge(t);
            float cx = ox + (endXf - ox) * e;
            float cy = oy + (endYf - oy) * e;
            tv.setTranslationX(cx - halfW);
            tv.setTranslationY(cy - halfH);
            // Grows from 0.65× to 2×.
            float pulse = 0.65f + e * 1.35f;
            tv.setScaleX(pulse);
            tv.setScaleY(pulse);
            if (t < 0.06f) {
                tv.setAlpha(Math.min(1f, t / 0.06f));
            } else if (t > 0.85f) {
                tv.setAlpha(Math.max(0f, 1f - (t - 0.85f) / 0.15f));
            } else {
                tv.setAlpha(1f);
            }
        });
        anim.start();

        handler.postDelayed(() -> flyLayer.removeView(tv), duration + 120);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending navigation, the spawn chain, delayed second texts and view removals
        // posted on this handler, and ends the endless spin.
        handler.removeCallbacksAndMessages(null);
        // Null check covers the offline path, where the spin animator is never created.
        if (spin != null) {
            spin.cancel();
        }
    }

    /**
     * Returns 1 − (1 − t)³, a curve that moves fast early and slows toward the end. For example, t
     * = 0.5 gives 0.875.
     */
    private static float easeOutCubic(float t) {
        float f = 1f - t;
        return 1f - f * f * f;
    }

    /** Quintic ease-out: fast start, gentle settle near the edge. */
    private static float easeOutStrongAtEdge(float t) {
        // For example, t = 0.5 gives 1 − 1/32 = 0.96875, so most of the distance is covered in the
        // first half.
        float f = 1f - t;
        return 1f - f * f * f * f * f;
    }
}
