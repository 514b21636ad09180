/*
 * Robolectric tests of SplashActivity's hand-over, timed by the main looper's virtual clock
 * instead of real time. The online case moves that clock in two steps, which pins the delay
 * between 5.9 and 6.1 seconds. In the offline case the start is already recorded when create()
 * returns, so no clock is needed. Both cases also check what OfflineLaunchStats has counted.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen hands over to MainActivity: after 6 s online, at once offline. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is this activity, so the tests start where a
        // real launch would.
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        // Created only: laying out the screen starts endless animations that run Robolectric's clock on.
        return Robolectric.buildActivity(SplashActivity.class, i).create().get();
    }

    @Test
    public void online_opensMainAfterSixSeconds() {
        OfflineSavedDataTest.online(app);
        SplashActivity a = launch();
        // After 5.9 s nothing has started yet. The next 0.2 s crosses the 6 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // When online, no path extra is passed to MainActivity.
        assertFalse(next.hasExtra("airlert_open_portal_path"));
        assertTrue(a.isFinishing());
        // An online launch adds nothing to the launch counts.
        assertEquals(0, OfflineLaunchStats.totalOpensLast7Days(app));
    }

    @Test
    public void offline_opensSavedMessagesAtOnce_countedOncePerFreshLaunch() {
        SplashActivity a = launch(); // Robolectric's default network has no internet
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/iot_live/saved-messages.html", next.getStringExtra("airlert_open_portal_path"));
        assertTrue(a.isFinishing());
        // A non-null saved state marks a recreation, which is not counted, so the count stays at
        // 1.
        Robolectric.buildActivity(SplashActivity.class).create(new Bundle()); // recreated, not fresh
        assertEquals(1, OfflineLaunchStats.offlineOpensLast7Days(app));
    }
}
