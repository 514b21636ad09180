/*
 * Robolectric tests that drive SessionPrefs through its public methods, except where time matters:
 * there they rewrite timestamp keys directly in the plain preferences file, so a window or a
 * deadline can be moved without waiting. JUnit makes a new test instance, and so a new
 * SessionPrefs, for each method, and Robolectric gives each test a fresh application with empty
 * preferences. The raw key names used here must match the ones SessionPrefs writes, or those
 * rewrites stop having any effect.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login-assist state MainActivity keeps in SessionPrefs. */
@RunWith(RobolectricTestRunner.class)
public class SessionPrefsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionPrefs s = new SessionPrefs(app);

    /** The store SessionPrefs falls back to where no Android keystore exists (as under Robolectric). */
    private SharedPreferences plain() {
        return app.getSharedPreferences("airlert_session_plain", 0);
    }

    @Test
    public void rememberedUsers_newestFirstCaseInsensitiveCappedAt12_prunedPasswordsGo() {
        s.rememberLoginPassword("alice", "pw");
        for (int i = 1; i <= 10; i++) s.rememberUsername("u" + i);
        // The name is trimmed and matched without regard to case, so it replaces the first entry
        // instead of adding one, and moves to the front in its new spelling: 1 + 10 names gives
        // 11.
        s.rememberUsername(" ALICE ");
        List<String> names = s.getRememberedUsernames();
        assertEquals(11, names.size());
        assertEquals("ALICE", names.get(0));
        assertEquals("u10", names.get(1));
        // The password saved under the lower-case name is still found after the entry was
        // re-spelled.
        assertEquals("pw", s.getSavedPassword("alice"));
        s.rememberUsername("u11");
        s.rememberUsername("u12");
        assertEquals(12, s.getRememberedUsernames().size());
        // Thirteen names exceed the cap of 12, so the oldest, u1, is dropped and u2 becomes last.
        assertEquals("u2", s.getRememberedUsernames().get(11));
        // Eleven more names push the re-spelled entry past the cap. Pruning it also deletes its
        // saved password, which leaves none saved.
        for (int i = 13; i <= 23; i++) s.rememberUsername("u" + i);
        assertFalse(s.getRememberedUsernames().contains("ALICE"));
        assertNull(s.getSavedPassword("alice"));
        assertFalse(s.hasAnySavedPortalPassword());
    }

    @Test
    public void autoSubmit_fivePer18MinuteWindow_offWithoutPasswordOrWhenDisabled() {
        // No password is saved yet, so no slot is given even though none has been used.
        assertFalse(s.tryConsumeLoginAutoSubmitSlot());
        s.rememberLoginPassword("nurse1", "alert123");
        for (int i = 0; i < 5; i++) assertTrue(s.tryConsumeLoginAutoSubmitSlot());
        assertFalse(s.tryConsumeLoginAutoSubmitSlot());
        // Backdating the window start by 17 minutes keeps it inside the 18-minute window, so the
        // five used slots still block.
        plain().edit().putLong("login_auto_submit_win_start_ms", System.currentTimeMillis() - 17 * 60_000L).commit();
        assertFalse(s.tryConsumeLoginAutoSubmitSlot());
        // At 19 minutes the window has run out, so a new one starts and this call takes its first
        // slot.
        plain().edit().putLong("login_auto_submit_win_start_ms", System.currentTimeMillis() - 19 * 60_000L).commit();
        assertTrue(s.tryConsumeLoginAutoSubmitSlot());
        // Switching auto-submit off refuses slots even though the new window still has four left.
        s.setLoginAutoSubmitEnabled(false);
        assertFalse(s.tryConsumeLoginAutoSubmitSlot());
    }

    @Test
    public void signOut_suppressesAutoSubmit15Seconds_andLeavesOneShotHint() {
        s.onSignedOutWithHint(" nurse1 ");
        s.markLoginAutoSubmitSuppressedAfterSignOut();
        long until = plain().getLong("login_post_signout_suppress_until_ms", 0);
        assertTrue(s.isLoginAutoSubmitSuppressedAfterSignOut());
        // The stored deadline is now plus 15 000 ms. The 1 s margin covers the time spent between
        // the call and this read.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 15_000L) < 1000);
        // A deadline 1 ms in the past ends the suppression at once.
        plain().edit().putLong("login_post_signout_suppress_until_ms", System.currentTimeMillis() - 1).commit();
        assertFalse(s.isLoginAutoSubmitSuppressedAfterSignOut());

        assertTrue(s.isSignOutPending() && s.shouldOfferRelogin());
        // Taking the relogin offer silently clears both the pending sign-out and the offer, but
        // not the hint.
        s.consumeReloginOfferSilently();
        assertFalse(s.isSignOutPending() || s.shouldOfferRelogin());
        // The hint comes back exactly as given, with its spaces, and only once.
        assertEquals(" nurse1 ", s.consumePendingLoginHint());
        assertNull(s.consumePendingLoginHint());
        // Like the hint, this flag is one-shot: the first read returns true and clears it.
        s.setDeferredSkipRememberedForLoginForm();
        assertTrue(s.consumeDeferredSkipRememberedForLoginForm());
        assertFalse(s.consumeDeferredSkipRememberedForLoginForm());
    }
}
