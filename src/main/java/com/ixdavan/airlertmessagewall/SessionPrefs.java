package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps session, sign-out, remembered-login and throttle state in one preferences file. Every
 * write uses apply(), so a read on the same instance sees it at once, but it reaches disk
 * asynchronously.
 */
public final class SessionPrefs {
    private static final String FILE = "airlert_session";
    private static final String K_LAST_URL = "last_url";
    private static final String K_IN_KIOSK = "in_kiosk";
    private static final String K_SIGNED_OUT = "user_signed_out";
    private static final String K_CACHED_USERNAME = "cached_username";
    private static final String K_OFFER_RELOGIN = "offer_relogin";
    private static final String K_FEED_POLL_CURSOR = "feed_poll_cursor";
    /** One-shot: skip restoring the remembered username on the next login form. */
    private static final String K_SKIP_REMEMBERED_HINT_ONCE = "skip_remembered_hint_once";
    /** One-shot: username to prefill on the next login form. */
    private static final String K_PENDING_LOGIN_HINT = "pending_login_hint";
    /** Ordered JSON array of remembered usernames, most recent first. */
    private static final String K_REMEMBERED_USERNAMES = "remembered_usernames_json";
    /** JSON object: username → password. */
    private static final String K_SAVED_LOGIN_PASSWORDS_JSON = "saved_login_passwords_json";
    private static final String K_LOGIN_AUTO_SUBMIT_ENABLED = "login_auto_submit_enabled";
    private static final String K_LOGIN_AUTO_SUBMIT_WIN_START_MS = "login_auto_submit_win_start_ms";
    private static final String K_LOGIN_AUTO_SUBMIT_COUNT = "login_auto_submit_count_win";
    /** Time until which login auto-submit stays suppressed after sign-out. */
    private static final String K_LOGIN_POST_SIGNOUT_SUPPRESS_UNTIL_MS = "login_post_signout_suppress_until_ms";
    /** Last offline wall kind: {@code ncd} | {@code gnc} | null/empty. */
    private static final String K_LAST_OFFLINE_WALL = "last_offline_wall_kind";
    /** Whether a sign-out triggered from JavaScript is trusted (defaults to false). */
    private static final String K_TRUST_JAVASCRIPT_SIGN_OUT = "trust_javascript_sign_out";

    /** Auto-submit throttle: window length and max auto-submits per window. */
    private static final long LOGIN_AUTO_SUBMIT_WINDOW_MS = 18L * 60L * 1000L;
    /**
     * A window is 18 × 60 × 1000 = 1,080,000 ms and allows 5 auto-submits. It is a fixed window
     * that starts at its first submit, not a sliding one.
     */
    private static final int LOGIN_AUTO_SUBMIT_MAX_PER_WINDOW = 5;
    /** How long login auto-submit stays suppressed after sign-out. */
    private static final long LOGIN_POST_SIGNOUT_AUTO_SUBMIT_SUPPRESS_MS = 15_000L;
    /**
     * This limit includes the newly remembered name, so at most 11 older names survive each
     * insert.
     */
    private static final int MAX_REMEMBERED_USERNAMES = 12;

    private final SharedPreferences prefs;

    public SessionPrefs(Context context) {
        prefs = create(context);
    }

    private static SharedPreferences create(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    context,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // If the encrypted store cannot be built, this separate unencrypted file is used.
            // Values written to the encrypted file are not visible here, so state appears reset.
            return context.getSharedPreferences(FILE + "_plain", Context.MODE_PRIVATE);
        }
    }

    public void saveWebState(String url, boolean inKiosk) {
        // A null URL writes nothing, including the kiosk flag.
        if (url == null) return;
        prefs.edit()
                .putString(K_LAST_URL, url)
                .putBoolean(K_IN_KIOSK, inKiosk)
                .apply();
    }

    @Nullable
    public String getLastUrl() {
        return prefs.getString(K_LAST_URL, null);
    }

    /** Drops the saved last URL. */
    public void clearLastUrlForWebAssetRefresh() {
        prefs.edit().remove(K_LAST_URL).apply();
    }

    public boolean wasInKiosk() {
        return prefs.getBoolean(K_IN_KIOSK, false);
    }

    /**
     * Records a sign-out. A non-empty username is remembered and offered for re-login. Also removes
     * {@link #K_LAST_URL} and the feed poll cursor and leaves kiosk state.
     */
    public void onSignedOutWithHint(String username) {
        if (username != null) {
            String trimmed = username.trim();
            if (!trimmed.isEmpty()) {
                rememberUsername(trimmed);
            }
        }
        // The cached username keeps the untrimmed input, while the remembered list gets the
        // trimmed form.
        prefs.edit()
                .putBoolean(K_SIGNED_OUT, true)
                .putString(K_CACHED_USERNAME, username != null ? username : "")
                .putBoolean(K_OFFER_RELOGIN, username != null && !username.isEmpty())
                .remove(K_LAST_URL)
                .remove(K_FEED_POLL_CURSOR)
                .putBoolean(K_IN_KIOSK, false)
                .apply();
    }

    public void onSignedOutWithoutUserHint() {
        prefs.edit()
                .putBoolean(K_SIGNED_OUT, true)
                .putString(K_CACHED_USERNAME, "")
                .putBoolean(K_OFFER_RELOGIN, false)
                .remove(K_LAST_URL)
                .remove(K_FEED_POLL_CURSOR)
                .putBoolean(K_IN_KIOSK, false)
                .apply();
    }

    /** Clears sign-out flags, last URL, feed cursor and kiosk state (does not clear remembered usernames). */
    public void clearSignOutState() {
        prefs.edit()
                .putBoolean(K_SIGNED_OUT, false)
                .putString(K_CACHED_USERNAME, "")
                .putBoolean(K_OFFER_RELOGIN, false)
                .remove(K_LAST_URL)
                .remove(K_FEED_POLL_CURSOR)
                .putBoolean(K_IN_KIOSK, false)
                .apply();
    }

    /**
     * Clears only “return to login after sign-out” tracking ({@link #K_SIGNED_OUT}, cached username, offer flag).
     * Does not clear {@link #K_LAST_URL}, {@link #K_IN_KIOSK}, or {@link #K_FEED_POLL_CURSOR}.
     */
    public void clearSignoutTrackingOnly() {
        prefs.edit()
                .putBoolean(K_SIGNED_OUT, false)
                .putString(K_CACHED_USERNAME, "")
                .putBoolean(K_OFFER_RELOGIN, false)
                .apply();
    }

    /**
     * Drops the post-sign-out cooldown so {@link #isLoginAutoSubmitSuppressedAfterSignOut()} no longer blocks
     * auto-submit.
     */
    public void clearLoginAutoSubmitSuppressAfterSignOut() {
        prefs.edit().remove(K_LOGIN_POST_SIGNOUT_SUPPRESS_UNTIL_MS).apply();
    }

    /**
     * If a re-login offer is pending, clears the offer/signed-out flags and keeps the cached username as the
     * hint for the next login form.
     */
    public void consumeReloginOfferSilently() {
        if (!shouldOfferRelogin()) {
            return;
        }
        // Read this before clearSignoutTrackingOnly(), which blanks the cached username.
        String cached = getCachedUsername();
        clearSignoutTrackingOnly();
        if (cached != null && !cached.isEmpty()) {
            setPendingLoginHintForNextForm(cached);
        }
    }

    public boolean isSignOutPending() {
        return prefs.getBoolean(K_SIGNED_OUT, false);
    }

    public boolean shouldOfferRelogin() {
        return prefs.getBoolean(K_OFFER_RELOGIN, false);
    }

    @Nullable
    public String getCachedUsername() {
        // A blank stored value means no cached username, so callers only ever see null or a
        // non-empty name.
        String u = prefs.getString(K_CACHED_USERNAME, "");
        return u == null || u.isEmpty() ? null : u;
    }

    /** Username to prefill once on the next login form; null or empty clears it. */
    public void setPendingLoginHintForNextForm(@Nullable String username) {
        if (username == null || username.isEmpty()) {
            prefs.edit().remove(K_PENDING_LOGIN_HINT).apply();
        } else {
            prefs.edit().putString(K_PENDING_LOGIN_HINT, username).apply();
        }
    }

    /** One-shot pending login hint (cleared after read). */
    @Nullable
    public String consumePendingLoginHint() {
        // Read and remove happen together, so a second call returns null until a new hint is set.
        String hint = prefs.getString(K_PENDING_LOGIN_HINT, null);
        prefs.edit().remove(K_PENDING_LOGIN_HINT).apply();
        return hint;
    }

    public long getFeedPollCursor() {
        // 0 means no cursor. Sign-out and clearSignOutState() remove the key, so reads return to
        // 0.
        return prefs.getLong(K_FEED_POLL_CURSOR, 0L);
    }

    public void setFeedPollCursor(long cursorMs) {
        prefs.edit().putLong(K_FEED_POLL_CURSOR, cursorMs).apply();
    }

    public void resetFeedPollCursor() {
        prefs.edit().remove(K_FEED_POLL_CURSOR).apply();
    }

    /** Makes the next login form skip the remembered username once. */
    public void setDeferredSkipRememberedForLoginForm() {
        prefs.edit().putBoolean(K_SKIP_REMEMBERED_HINT_ONCE, true).apply();
    }

    /**
     * One-shot: true at most once per {@link #setDeferredSkipRememberedForLoginForm()} call.
     */
    public boolean consumeDeferredSkipRememberedForLoginForm() {
        if (!prefs.getBoolean(K_SKIP_REMEMBERED_HINT_ONCE, false)) {
            return false;
        }
        prefs.edit().putBoolean(K_SKIP_REMEMBERED_HINT_ONCE, false).apply();
        return true;
    }

    /**
     * Remembers a username (most-recent first, no case-insensitive duplicates, max {@link #MAX_REMEMBERED_USERNAMES}).
     */
    public void rememberUsername(@Nullable String username) {
        if (username == null) {
            return;
        }
        String u = username.trim();
        if (u.isEmpty()) {
            return;
        }
        try {
            // If the stored JSON fails to parse, the exception is swallowed and the list stays
            // unchanged.
            JSONArray old = new JSONArray(prefs.getString(K_REMEMBERED_USERNAMES, "[]"));
            JSONArray next = new JSONArray();
            // The new name goes first, and older entries equal to it ignoring case are dropped.
            // For example, old ["Bob","alice"] plus "Alice" gives ["Alice","Bob"].
            next.put(u);
            for (int i = 0; i < old.length() && next.length() < MAX_REMEMBERED_USERNAMES; i++) {
                String s = old.optString(i, "").trim();
                if (!s.isEmpty() && !s.equalsIgnoreCase(u)) {
                    next.put(s);
                }
            }
            prefs.edit().putString(K_REMEMBERED_USERNAMES, next.toString()).apply();
            // Passwords for names pushed out of the list are dropped here.
            pruneOrphanLoginPasswords();
        } catch (Exception ignored) {
            // ignore
        }
    }

    @NonNull
    public List<String> getRememberedUsernames() {
        try {
            JSONArray a = new JSONArray(prefs.getString(K_REMEMBERED_USERNAMES, "[]"));
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "").trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Nullable
    public String getPrimaryRememberedUsername() {
        List<String> list = getRememberedUsernames();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Store password for native login auto-submit. Associates with {@code username}; ensures username is in the
     * remembered list. A null or empty password leaves any stored value unchanged.
     */
    public void rememberLoginPassword(@Nullable String username, @Nullable String password) {
        if (username == null) {
            return;
        }
        String u = username.trim();
        if (u.isEmpty()) {
            return;
        }
        // This must run before the password is stored. Otherwise the prune below could remove the
        // new key because its name is not yet in the list.
        rememberUsername(u);
        if (password == null || password.isEmpty()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(prefs.getString(K_SAVED_LOGIN_PASSWORDS_JSON, "{}"));
            // The key is the trimmed name exactly as given. getSavedPassword() looks it up by exact
            // key first, then ignoring case, as the remembered list does.
            o.put(u, password);
            prunePasswordMapToUserList(o);
            prefs.edit().putString(K_SAVED_LOGIN_PASSWORDS_JSON, o.toString()).apply();
        } catch (Exception ignored) {
            // ignore
        }
    }

    @Nullable
    public String getSavedPassword(@Nullable String username) {
        if (username == null) {
            return null;
        }
        String u = username.trim();
        if (u.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(prefs.getString(K_SAVED_LOGIN_PASSWORDS_JSON, "{}"));
            String p = o.optString(u, "");
            for (Iterator<String> it = o.keys(); p.isEmpty() && it.hasNext(); ) {
                String k = it.next();
                if (k.equalsIgnoreCase(u)) {
                    p = o.optString(k, "");
                }
            }
            // An empty stored password is reported as null, the same as no password.
            return p.isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isLoginAutoSubmitEnabled() {
        // Auto-submit is on unless explicitly disabled.
        return prefs.getBoolean(K_LOGIN_AUTO_SUBMIT_ENABLED, true);
    }

    public void setLoginAutoSubmitEnabled(boolean enabled) {
        prefs.edit().putBoolean(K_LOGIN_AUTO_SUBMIT_ENABLED, enabled).apply();
    }

    /** Suppresses login auto-submit for a short time after sign-out. */
    public void markLoginAutoSubmitSuppressedAfterSignOut() {
        // Stores an absolute wall-clock deadline of now + 15,000 ms. Changing the device clock
        // moves the end of suppression.
        prefs.edit()
                .putLong(K_LOGIN_POST_SIGNOUT_SUPPRESS_UNTIL_MS,
                        System.currentTimeMillis() + LOGIN_POST_SIGNOUT_AUTO_SUBMIT_SUPPRESS_MS)
                .apply();
    }

    public boolean isLoginAutoSubmitSuppressedAfterSignOut() {
        // With no deadline stored, the default 0 is always in the past, so nothing is suppressed.
        return System.currentTimeMillis() < prefs.getLong(K_LOGIN_POST_SIGNOUT_SUPPRESS_UNTIL_MS, 0L);
    }

    public boolean isJavascriptSignOutTrusted() {
        return prefs.getBoolean(K_TRUST_JAVASCRIPT_SIGN_OUT, false);
    }

    /** True if any remembered username has a saved password. */
    public boolean hasAnySavedPortalPassword() {
        // Only passwords whose name, ignoring case, is in the remembered list count here.
        for (String u : getRememberedUsernames()) {
            if (getSavedPassword(u) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if one login auto-submit is allowed now (and counts it against the window).
     */
    public boolean tryConsumeLoginAutoSubmitSlot() {
        if (!isLoginAutoSubmitEnabled()) {
            return false;
        }
        if (!hasAnySavedPortalPassword()) {
            return false;
        }
        long now = System.currentTimeMillis();
        long winStart = prefs.getLong(K_LOGIN_AUTO_SUBMIT_WIN_START_MS, 0L);
        int count = prefs.getInt(K_LOGIN_AUTO_SUBMIT_COUNT, 0);
        // winStart == 0 means no window has started yet. A new window counts this submit as 1. If
        // the clock goes backwards, now - winStart is negative and the old window stays in force.
        if (winStart == 0L || (now - winStart) > LOGIN_AUTO_SUBMIT_WINDOW_MS) {
            prefs.edit()
                    .putLong(K_LOGIN_AUTO_SUBMIT_WIN_START_MS, now)
                    .putInt(K_LOGIN_AUTO_SUBMIT_COUNT, 1)
                    .apply();
            return true;
        }
        // With a max of 5, calls 2–5 in the window succeed and the 6th fails until more than
        // 1,080,000 ms after winStart.
        if (count >= LOGIN_AUTO_SUBMIT_MAX_PER_WINDOW) {
            return false;
        }
        prefs.edit().putInt(K_LOGIN_AUTO_SUBMIT_COUNT, count + 1).apply();
        return true;
    }

    public void resetLoginAutoSubmitThrottle() {
        prefs.edit()
                .remove(K_LOGIN_AUTO_SUBMIT_WIN_START_MS)
                .remove(K_LOGIN_AUTO_SUBMIT_COUNT)
                .apply();
    }

    private void pruneOrphanLoginPasswords() {
        try {
            JSONObject o = new JSONObject(prefs.getString(K_SAVED_LOGIN_PASSWORDS_JSON, "{}"));
            prunePasswordMapToUserList(o);
            prefs.edit().putString(K_SAVED_LOGIN_PASSWORDS_JSON, o.toString()).apply();
        } catch (Exception ignored) {
            // ignore
        }
    }

    private void prunePasswordMapToUserList(JSONObject o) throws JSONException {
        List<String> keep = getRememberedUsernames();
        List<String> orphans = new ArrayList<>();
        // Orphans are collected first and removed afterwards, because removing while iterating
        // keys() would change the map being iterated.
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            boolean inList = false;
            for (String u : keep) {
                // The match ignores case, so a password keyed "alice" is kept while "Alice" is
                // remembered.
                if (u.equalsIgnoreCase(k)) {
                    inList = true;
                    break;
                }
            }
            if (!inList) {
                orphans.add(k);
            }
        }
        for (String orphan : orphans) {
            o.remove(orphan);
        }
    }

    /** @return {@code ncd} | {@code gnc}, or null if none recorded. */
    @Nullable
    public String getLastOfflineWallKind() {
        String v = prefs.getString(K_LAST_OFFLINE_WALL, null);
        if (v == null || v.isEmpty()) {
            return null;
        }
        return v;
    }

    public void setLastOfflineWallKind(@Nullable String kind) {
        if (kind == null || kind.trim().isEmpty()) {
            prefs.edit().remove(K_LAST_OFFLINE_WALL).apply();
            return;
        }
        // Lowercasing with Locale.US keeps the result independent of locale-specific case rules.
        // Any value other than ncd or gnc is ignored and leaves the previous value in place.
        String k = kind.trim().toLowerCase(Locale.US);
        if ("ncd".equals(k) || "gnc".equals(k)) {
            prefs.edit().putString(K_LAST_OFFLINE_WALL, k).apply();
        }
    }
}
