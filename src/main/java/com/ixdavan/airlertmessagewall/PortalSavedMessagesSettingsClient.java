/*
 * Synchronizes the app's saved-message settings with a portal endpoint. upload gathers the local
 * prefs into a versioned JSON bundle and POSTs it. download GETs the stored bundle and writes each
 * setting back into the local prefs stores. Each call runs on its own new thread and reports one
 * short message to a SyncListener on the main thread. Both send the WebView's portal cookie when
 * present and merge reply cookies back through PortalHttp. cloudAvailable only checks whether a
 * PHPSESSID cookie exists.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp + session cookies to portal-hosted APK saved-message settings JSON.
 */
final class PortalSavedMessagesSettingsClient {

    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each upload or download call ends in exactly one of these callbacks, which always runs on
     * the main looper.
     */
    interface SyncListener {
        void onSuccess(@NonNull String message);
        void onFail(@NonNull String error);
    }

    private PortalSavedMessagesSettingsClient() {
    }

    /** POST current local prefs to portal, sending the session cookie if present. */
    static void upload(@NonNull Context context, @NonNull SyncListener cb) {
        new Thread(() -> {
            // bundle returns null only when reading a pref or building the JSON threw.
            JSONObject bundle = bundle(context);
            if (bundle == null) {
                postFail(cb, "Nothing to sync");
                return;
            }
            try {
                JSONObject out = rawPost(context, bundle);
                // Success needs "ok": true in the reply; a missing key counts as false.
                if (out != null && out.optBoolean("ok")) {
                    postOk(cb, "Saved online");
                } else {
                    // A null reply means a non-2xx status or no body. Otherwise the server's
                    // "error" text is shown, or "Rejected" when it has none.
                    postFail(cb, out != null ? out.optString("error", "Rejected") : "Bad response");
                }
            } catch (Exception e) {
                postFail(cb, e.getMessage() != null ? e.getMessage() : "Save failed");
            }
        }, "apk-saved-msg-upload").start();
    }

    /** GET portal settings JSON and apply locally (overwrites overlapping local prefs). */
    static void download(@NonNull Context context, @NonNull SyncListener cb) {
        new Thread(() -> {
            try {
                JSONObject root = rawGet(context);
                // The reply needs both "ok": true and a "settings" key; anything else is reported
                // using the server's error text.
                if (root == null || !root.optBoolean("ok") || !root.has("settings")) {
                    postFail(cb, root != null ? root.optString("error", "No saved layout") : "Bad response");
                    return;
                }
                // getJSONObject throws when "settings" is not an object, which reaches the catch
                // and reports its message.
                apply(context, root.getJSONObject("settings"));
                postOk(cb, "Restored from portal");
            } catch (Exception e) {
                postFail(cb, e.getMessage() != null ? e.getMessage() : "Restore failed");
            }
        }, "apk-saved-msg-download").start();
    }

    private static JSONObject bundle(@NonNull Context context) {
        try {
            JSONObject o = new JSONObject();
            // "v" marks the bundle's format version.
            o.put("v", 1);
            // Legacy hub-filter state is migrated before the combo mode and hub are read, so a
            // legacy setting is exported in its current form.
            OfflineSavedComboPrefs.migrateFromLegacyHubFilterIfNeeded(context);
            o.put("combo_mode", OfflineSavedComboPrefs.getMode(context));
            o.put("combo_hub", OfflineSavedComboPrefs.getHubForHubModes(context));
            o.put("sms_merge", OfflineSmsPrefs.isMergeEnabled(context));
            o.put("speaker", OfflineSavedMessagesSpeakerPrefs.isSpeakerOn(context));
            o.put("chime_new", OfflineSavedAlertsPrefs.isChimeForNewEnabled(context));
            o.put("repeat_ack", OfflineSavedAlertsPrefs.isRepeatUntilAck(context));
            JSONArray nums = new JSONArray();
            for (String n : OfflineSmsPrefs.getSenderNumbersRaw(context)) {
                nums.put(n);
            }
            o.put("sms_numbers", nums);
            JSONArray ign = new JSONArray();
            for (String id : OfflineSavedIgnorePrefs.getIgnored(context)) {
                ign.put(id);
            }
            o.put("ignored", ign);
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing keys are not skipped: booleans default to false, combo_mode to 0 and combo_hub to
     * -1, so a bundle without "speaker" turns the speaker off.
     */
    private static void apply(@NonNull Context context, @NonNull JSONObject settings) throws JSONException {
        OfflineSavedComboPrefs.setModeAndHub(
                context,
                settings.optInt("combo_mode", 0),
                settings.optInt("combo_hub", -1));

        OfflineSmsPrefs.setMergeEnabled(context, settings.optBoolean("sms_merge"));
        JSONArray numsArr = settings.optJSONArray("sms_numbers");
        // The sender list is replaced only by a non-empty array; a missing or empty array keeps
        // the local list. Entries are trimmed, but blank ones are kept.
        if (numsArr != null && numsArr.length() > 0) {
            List<String> newSenders = new ArrayList<>();
            for (int i = 0; i < numsArr.length(); i++) {
                newSenders.add(numsArr.optString(i, "").trim());
            }
            OfflineSmsPrefs.setSenderNumbersRaw(context, newSenders);
        }

        OfflineSavedMessagesSpeakerPrefs.setSpeakerOn(context, settings.optBoolean("speaker"));
        OfflineSavedAlertsPrefs.setChimeForNewEnabled(context, settings.optBoolean("chime_new"));
        OfflineSavedAlertsPrefs.setRepeatUntilAck(context, settings.optBoolean("repeat_ack"));

        JSONArray ignArr = settings.optJSONArray("ignored");
        Set<String> ignSet = new HashSet<>();
        if (ignArr != null) {
            for (int i = 0; i < ignArr.length(); i++) {
                String id = ignArr.optString(i, "").trim();
                // Blank ids are dropped, and the HashSet removes duplicates.
                if (!id.isEmpty()) {
                    ignSet.add(id);
                }
            }
        }
        // The ignore list is replaced, not merged; a bundle without "ignored" clears it.
        OfflineSavedIgnorePrefs.clearAll(context);
        OfflineSavedIgnorePrefs.setAll(context, ignSet);

        // Runs last, after the combo mode and hub above have been stored.
        OfflineSavedComboPrefs.applyToFeedPrefs(context);
    }

    @Nullable
    private static JSONObject rawGet(@NonNull Context ctx) throws Exception {
        String url = portalUrl(ctx);
        // The cookie is looked up for the trimmed base URL, not for the endpoint path.
        String cookie = CookieManager.getInstance().getCookie(portalBaseTrim(ctx));
        Request.Builder b = new Request.Builder().url(url).header("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) {
            b.header("Cookie", cookie);
        }
        Request req = b.build();
        try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
            PortalHttp.mergeSetCookieIntoWebView(ctx.getApplicationContext(), resp);
            // A non-2xx status or missing body returns null, which callers report as "Bad
            // response".
            if (!resp.isSuccessful() || resp.body() == null) {
                return null;
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares; a non-JSON
            // body throws to the caller.
            String body = new String(resp.body().bytes(), StandardCharsets.UTF_8);
            return new JSONObject(body);
        }
    }

    @Nullable
    private static JSONObject rawPost(@NonNull Context ctx, @NonNull JSONObject root) throws Exception {
        String url = portalUrl(ctx);
        String json = root.toString();
        String cookie = CookieManager.getInstance().getCookie(portalBaseTrim(ctx));
        RequestBody body = RequestBody.create(json, JSON);
        Request.Builder b = new Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) {
            b.header("Cookie", cookie);
        }
        Request req = b.build();
        try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
            // Reply cookies are merged before the status is checked, as in rawGet.
            PortalHttp.mergeSetCookieIntoWebView(ctx.getApplicationContext(), resp);
            if (!resp.isSuccessful() || resp.body() == null) {
                return null;
            }
            String respBody = new String(resp.body().bytes(), StandardCharsets.UTF_8);
            return new JSONObject(respBody);
        }
    }

    private static boolean hasPhpSessionCookie(@NonNull Context ctx) {
        String cookie = CookieManager.getInstance().getCookie(portalBaseTrim(ctx));
        // This is a plain substring test: a stale or expired PHPSESSID still counts as available.
        return cookie != null && cookie.contains("PHPSESSID=");
    }

    static boolean cloudAvailable(@NonNull Context ctx) {
        return hasPhpSessionCookie(ctx);
    }

    private static String portalBaseTrim(@NonNull Context ctx) {
        return ctx.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
    }

    private static String portalUrl(@NonNull Context ctx) {
        String path = ctx.getString(R.string.apk_saved_msgs_settings_rel_path).trim();
        // A relative path such as "a/b.php" gets a leading slash, so joining it to the trimmed
        // base leaves exactly one separator.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return portalBaseTrim(ctx) + path;
    }

    private static void postOk(@NonNull SyncListener cb, @NonNull String msg) {
        MAIN.post(() -> cb.onSuccess(msg));
    }

    private static void postFail(@NonNull SyncListener cb, @NonNull String msg) {
        MAIN.post(() -> cb.onFail(msg));
    }
}
