/*
 * Checks that heartbeat work posts device state and the last recorded error to a PortalStub signed
 * in through a session cookie. It also checks that the default uncaught-exception handler records
 * the crash for the next heartbeat and sets an alarm that reopens SplashActivity. Robolectric
 * never starts the jobs, so runWork looks up the enqueued work and runs its worker directly. The
 * last test walks the reopen limit through the guard setting, the sign-out state and the time
 * window.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import portalstub.PortalStub;

/** Device heartbeat work and the crash handler AirlertApplication installs. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatAndCrashTest {

    /**
     * runWork casts this to Configuration.Provider, so it must be the app's own application class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by signIn, so tests that never sign in leave it null, and tearDown checks for that.
     */
    private PortalStub stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    private void signIn() throws Exception {
        // The port must match the cookie URL on the next line, or the heartbeat reaches no server
        // that knows the session.
        stub = PortalStub.start(18765);
        // The heartbeat only succeeds with this cookie (see the retry test), and
        // stub.lastHeartbeat looks bodies up by the user that login was called for.
        CookieManager.getInstance().setCookie("http://127.0.0.1:18765/", "PHPSESSID=" + stub.login("nurse1"));
    }

    /**
     * Runs the request enqueued under uniqueName as WorkManager would: worker made by the app's
     * configured factory from the request's class tag, doWork via startWork. (Robolectric's job
     * scheduler never starts jobs, and work-testing is not on the class path.)
     */
    private ListenableWorker.Result runWork(String uniqueName) throws Exception {
        // Takes the first entry and requires it to be ENQUEUED, so work that was never enqueued or
        // already finished fails here rather than being run twice.
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // Real id and tags with empty input data; Runnable::run as the executor makes the work run
        // on the calling thread.
        WorkerParameters p = new WorkerParameters(info.getId(), Data.EMPTY, info.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // The first tag is used as the worker class name, so this relies on the class-name tag
        // being the first one the set returns; get() blocks until doWork's result is ready.
        return ((Configuration.Provider) app).getWorkManagerConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(app, info.getTags().iterator().next(), p)
                .startWork().get();
    }

    @Test
    public void heartbeat_periodicAndFireNow_postDeviceStateAndLastErrorOnce() throws Exception {
        signIn();
        // The recorded error becomes "source: SimpleClassName — message" in the next body, as
        // asserted below.
        MobileDeviceHeartbeatClient.recordError(new IllegalStateException("boom"), "WebView");
        MobileDeviceHeartbeatScheduler.fireNow(app);
        assertEquals(ListenableWorker.Result.success(), runWork(MobileDeviceHeartbeatScheduler.ONESHOT_UNIQUE_NAME));
        JSONObject body = new JSONObject(stub.lastHeartbeat("nurse1"));
        assertEquals(24, body.getInt("version_code"));
        assertTrue(body.has("network_kind") && body.has("screen_on") && body.has("foreground"));
        assertEquals("WebView: IllegalStateException — boom", body.getString("last_error_msg"));

        // A later periodic run sends no last_error_msg, so a recorded error is reported only once.
        assertEquals(ListenableWorker.Result.success(), runWork(MobileDeviceHeartbeatScheduler.PERIODIC_UNIQUE_NAME));
        assertFalse(new JSONObject(stub.lastHeartbeat("nurse1")).has("last_error_msg"));
    }

    @Test
    public void heartbeat_withoutSessionCookie_asksForRetry() throws Exception {
        // With no cookie the worker returns retry rather than failure, so WorkManager tries again
        // later.
        CookieManager.getInstance().removeAllCookies(null);
        MobileDeviceHeartbeatScheduler.fireNow(app);
        assertEquals(ListenableWorker.Result.retry(), runWork(MobileDeviceHeartbeatScheduler.ONESHOT_UNIQUE_NAME));
    }

    @Test
    public void uncaughtException_reportsAndSetsReopenAlarm_splashCancelsIt() throws Exception {
        signIn();
        // Calls the installed handler directly instead of crashing a thread; the thread name "w7"
        // becomes the reason "uncaught:w7".
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("w7"), new RuntimeException("boom"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent reopen = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("uncaught:w7", reopen.getStringExtra("airlert_crash_reopen_reason"));

        // The handler also enqueues the one-shot heartbeat (runWork asserts ENQUEUED), and its
        // error source is the crash reason.
        runWork(MobileDeviceHeartbeatScheduler.ONESHOT_UNIQUE_NAME);
        assertEquals("uncaught:w7: RuntimeException — boom",
                new JSONObject(stub.lastHeartbeat("nurse1")).getString("last_error_msg"));

        // Creating SplashActivity cancels the pending reopen alarm, so a normal start does not
        // trigger a second reopen.
        Robolectric.buildActivity(SplashActivity.class).create();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reopen_onlyWithGuardOnAndNoSignOut_threePerFifteenMinutes() {
        // With the guard off, no reopen is scheduled at all.
        BackgroundAlertGuardPrefs.setEnabled(app, false);
        assertFalse(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
        BackgroundAlertGuardPrefs.setEnabled(app, true);
        SessionPrefs s = new SessionPrefs(app);
        // A pending sign-out also blocks reopening until the state is cleared.
        s.onSignedOutWithoutUserHint();
        assertFalse(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
        s.clearSignOutState();
        // Three reopens fit in one window, and the fourth inside the same 15 minutes is refused.
        for (int i = 0; i < 3; i++) assertTrue(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
        assertFalse(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
        // 16 minutes passes the 15-minute window, so the count starts again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        assertTrue(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
        // After a reboot the clock is below a spent window's start: a new window begins.
        app.getSharedPreferences("airlert_crash_reopen", 0).edit()
                .putLong("win_start_elapsed_ms", SystemClock.elapsedRealtime() + 3_600_000L)
                .putInt("crash_count", 3).commit();
        // The stored start is an hour ahead of the clock and the count is already 3, yet
        // scheduling succeeds: a start in the future resets the window rather than blocking.
        assertTrue(CrashAutoReopenScheduler.scheduleAfterCrash(app, "x"));
    }
}
