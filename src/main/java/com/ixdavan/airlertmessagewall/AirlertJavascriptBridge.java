/*
 * Exposes native Android behaviour to JavaScript in a WebView. Each @JavascriptInterface method
 * does one of three things: forwards to the host's BridgeCallback, forwards to an optional
 * WallBackupBridge, or reads and writes offline SMS and call-log preferences through the
 * application Context that the callback supplies. Text from the page is trimmed, length-capped and
 * defaulted before it is passed on. Getters return JSON text with a fixed fallback ("{}", "[]" or
 * "") instead of throwing, so the page always receives a parseable string. The only mutable state
 * held here is the offline UI kind, which native code sets and JavaScript reads. When the callback
 * is null or gives no Context, calls do nothing.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirlertJavascriptBridge {

    /**
     * Character limit that clamp applies to chime titles, bodies, tiers and sign-out reasons.
     * Longer text is cut to 400 characters and an ellipsis is added, so results are at most 401
     * characters.
     */
    private static final int MAX_LEN = 400;
    /**
     * Row count used by getMergedRowsJson when the page asks for zero or fewer rows.
     */
    private static final int DEFAULT_MAX_ROWS = 200;
    /**
     * Upper bound for getMergedRowsJson: a request for 5000 rows is served as 1000.
     */
    private static final int HARD_MAX_ROWS = 1000;
    /**
     * Receives every forwarded call and provides the Context used by the preference methods. Every
     * use is null-checked, so a null callback turns most methods into no-ops.
     */
    private final BridgeCallback callback;
    /**
     * Optional. When it is null, as with the single-argument constructor, backup export and import
     * are silently ignored.
     */
    private final WallBackupBridge wallBackup;
    /**
     * Declared volatile because native code writes it while JavaScript interface calls, which run
     * on the WebView's bridge thread, read it. It only ever holds "", "gnc" or "ncd".
     */
    private volatile String offlineWallUiKind = "";

    public AirlertJavascriptBridge(@NonNull BridgeCallback callback, @Nullable WallBackupBridge wallBackup) {
        this.callback = callback;
        this.wallBackup = wallBackup;
    }

    public AirlertJavascriptBridge(@NonNull BridgeCallback callback) {
        this(callback, null);
    }

    /**
     * Which offline shell UI is current ({@code ncd} vs {@code gnc}); JS reads it via {@link #getOfflineWallUiKind()}.
     */
    public void setOfflineWallUiKindForJs(@Nullable String kind) {
        // Null or empty input clears the kind. Any other value is normalised: "GNC " becomes
        // "gnc", and every other non-empty value, including whitespace-only text, becomes "ncd".
        if (kind == null || kind.isEmpty()) {
            offlineWallUiKind = "";
        } else {
            offlineWallUiKind = "gnc".equals(kind.trim().toLowerCase(Locale.US)) ? "gnc" : "ncd";
        }
    }

    @JavascriptInterface
    public String getOfflineWallUiKind() {
        return offlineWallUiKind;
    }

    @JavascriptInterface
    public void onChime(String title, String body) {
        if (callback == null) {
            return;
        }
        // A missing or blank title becomes "Airlert". A missing or blank body stays empty text.
        callback.onChime(clamp(title, "Airlert"), clamp(body, ""));
    }

    @JavascriptInterface
    public void onChimeTier(String title, String body, String tier) {
        if (callback == null) {
            return;
        }
        // A null, empty or whitespace-only tier is sent as "all". Otherwise clamp trims and caps
        // the tier, so "  high " arrives as "high".
        String rawTier = tier == null ? "all" : tier.trim();
        if (rawTier.isEmpty()) {
            rawTier = "all";
        }
        callback.onChimeTier(clamp(title, "Airlert"), clamp(body, ""), clamp(rawTier, "all"));
    }

    @JavascriptInterface
    public void startEmergencyAlarmRepeat() {
        if (callback != null) {
            callback.onEmergencyAlarmRepeatStart();
        }
    }

    @JavascriptInterface
    public void stopEmergencyAlarmRepeat() {
        if (callback != null) {
            callback.onEmergencyAlarmRepeatStop();
        }
    }

    @JavascriptInterface
    public void previewAlertChime(int profileNumber, int repeatLoop) {
        if (callback != null) {
            // The page passes a numeric flag. Any non-zero value, not just 1, turns looping on.
            callback.onPreviewAlertChime(profileNumber, repeatLoop != 0);
        }
    }

    @JavascriptInterface
    public void stopPreviewAlertChime() {
        if (callback != null) {
            callback.onStopPreviewAlertChime();
        }
    }

    @JavascriptInterface
    public void syncWebChimeProfile(int profileNumber) {
        if (callback != null) {
            callback.onSyncWebChimeProfile(profileNumber);
        }
    }

    @JavascriptInterface
    public void syncVibrateMode(int mode) {
        if (callback != null) {
            callback.onSyncVibrateMode(mode);
        }
    }

    @JavascriptInterface
    public void syncEmergencyPendingJson(String json) {
        if (callback != null) {
            // The JSON is passed through unchecked. The interface's default handler parses it and
            // decides whether the alarm keeps running.
            callback.onSyncEmergencyPending(json);
        }
    }

    @JavascriptInterface
    public void acknowledgeEmergencyRule(String ruleId) {
        if (callback != null) {
            // The id is not checked here. The default onAcknowledgeEmergencyRule ignores null or
            // blank ids.
            callback.onAcknowledgeEmergencyRule(ruleId);
        }
    }

    @JavascriptInterface
    public void clearEmergencyPendingRules() {
        if (callback != null) {
            callback.onClearEmergencyPending();
        }
    }

    @JavascriptInterface
    public void markLiveBoardViewed() {
        if (callback != null) {
            callback.onMarkLiveBoardViewed();
        }
    }

    @JavascriptInterface
    public void bumpUnreadEventCount() {
        if (callback != null) {
            callback.onBumpUnreadEventCount();
        }
    }

    @JavascriptInterface
    public void ensureEmergencyAlarmRepeat() {
        if (callback != null) {
            callback.onEnsureEmergencyAlarmRepeat();
        }
    }

    @JavascriptInterface
    public void onSignedOut(String reason) {
        if (callback == null) {
            return;
        }
        // Blank reasons become null, so the callback receives either a trimmed, length-capped
        // reason or null. clamp gets a null fallback because r is already known to be non-empty.
        String r = reason != null ? reason.trim() : null;
        if (r != null && !r.isEmpty()) {
            callback.onSignedOut(clamp(r, null));
        } else {
            callback.onSignedOut(null);
        }
    }

    @JavascriptInterface
    public void clearSignOutMemory() {
        if (callback == null) {
            return;
        }
        callback.onClearSignoutMemory();
    }

    @JavascriptInterface
    public void rememberLoginUsername(String username) {
        if (callback == null) {
            return;
        }
        String u = username != null ? username.trim() : null;
        // A null or whitespace-only username reaches the callback as null rather than as empty
        // text.
        callback.rememberLoginUsername(u == null || u.isEmpty() ? null : u);
    }

    @JavascriptInterface
    public void rememberLoginCredentials(String username, String password) {
        if (callback == null) {
            return;
        }
        String u = username != null ? username.trim() : null;
        // Without a non-blank username nothing is passed on, even if a password was supplied.
        if (u == null || u.isEmpty()) {
            return;
        }
        // Unlike the username, the password is not trimmed, so leading and trailing spaces are
        // kept. A null password is passed as empty text.
        String p = password != null ? password : "";
        // Passwords longer than 2000 characters are cut to 2000 and an ellipsis is added, so the
        // value passed on differs from the input.
        if (p.length() > 2000) {
            p = p.substring(0, 2000) + "\u2026";
        }
        callback.rememberLoginCredentials(u, p);
    }

    @JavascriptInterface
    public void setLoginAutoSubmitEnabled(boolean enabled) {
        if (callback == null) {
            return;
        }
        callback.setLoginAutoSubmitEnabled(enabled);
    }

    @JavascriptInterface
    public void share(String title, String text) {
        if (callback != null) {
            // Title and text are passed through unmodified, without the clamp applied to chime
            // text.
            callback.launchSystemShare(title, text);
        }
    }

    /**
     * Returns the offline feed snapshot JSON supplied by the callback, or an empty string when there is no callback.
     */
    @JavascriptInterface
    public String getOfflineFeedSnapshotJson() {
        if (callback != null) {
            return callback.getOfflineFeedSnapshotJson();
        }
        return "";
    }

    /** Hands wall backup JSON to the backup bridge for export. */
    @JavascriptInterface
    public void exportWallBackupJson(String suggestedFileName, String json) {
        if (wallBackup == null) {
            return;
        }
        // The file name and JSON reach the backup bridge unchanged. Either may be null.
        wallBackup.exportWallBackupJson(suggestedFileName, json);
    }

    /** Asks the backup bridge to import a wall backup JSON file. */
    @JavascriptInterface
    public void importWallBackupJson() {
        if (wallBackup == null) {
            return;
        }
        wallBackup.importWallBackupJson();
    }

    /**
     * Trims the text and caps it at MAX_LEN characters plus an ellipsis. Null input returns the
     * fallback. Input that is empty after trimming returns the fallback only when the fallback is
     * non-null, otherwise empty text. For example, a 450-character title yields its first 400
     * characters followed by "…", and "   " with fallback "Airlert" yields "Airlert".
     */
    @Nullable
    private static String clamp(String text, String fallbackValue) {
        if (text == null) {
            return fallbackValue;
        }
        String s = text.trim();
        if (s.length() > MAX_LEN) {
            s = s.substring(0, MAX_LEN) + "\u2026";
        }
        return s.isEmpty() && fallbackValue != null ? fallbackValue : s;
    }

    // --- Bridge probe ---

    @JavascriptInterface
    public String isAirlertAndroid() {
        // Always returns the string "1". The page can compare this text to detect that the Android
        // bridge is present.
        return "1";
    }

    /** JSON app + package metadata for the shell. */
    @JavascriptInterface
    public String getAirlertAppInfoJson() {
        try {
            JSONObject o = new JSONObject();
            // Package and schema are fixed values written before any lookup, so they appear even
            // when the Context is missing or the package lookup fails.
            o.put("package", "com.ixdavan.airlertmessagewall");
            o.put("schema", 1);
            Context ctx = appCtxOrNull();
            if (ctx != null) {
                try {
                    // A failed version lookup is swallowed, and the object still carries package
                    // and schema. The int versionCode field is used here, whereas
                    // getForensicsAutoFillJson uses the long code on Android 9 and later.
                    PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    o.put("version_name", p.versionName != null ? p.versionName : "");
                    o.put("version_code", p.versionCode);
                } catch (Exception ignored) {
                }
            }
            return o.toString();
        } catch (Exception e) {
            // Any failure while building the object yields an empty JSON object.
            return "{}";
        }
    }

    /**
     * JSON summary for /android/ UI: merge flags, call log directions, read permissions and watched numbers.
     */
    @JavascriptInterface
    public String getMergeStateJson() {
        try {
            Context ctx = appCtxOrNull();
            JSONObject o = new JSONObject();
            // A missing Context is reported as an error field rather than as default flags, so the
            // page can tell "unknown" apart from "off".
            if (ctx == null) {
                o.put("error", "no_context");
                return o.toString();
            }
            o.put("sms_merge_on", OfflineSmsPrefs.isMergeEnabled(ctx));
            o.put("call_log_merge_on", OfflineCallLogPrefs.isMergeEnabled(ctx));
            o.put("include_missed", OfflineCallLogPrefs.includeMissed(ctx));
            o.put("include_incoming", OfflineCallLogPrefs.includeIncoming(ctx));
            o.put("include_outgoing", OfflineCallLogPrefs.includeOutgoing(ctx));
            o.put("has_read_sms_permission", SmsInboxMerge.hasReadSmsPermission(ctx));
            o.put("has_read_call_log_permission", CallLogInboxMerge.hasReadCallLogPermission(ctx));
            JSONArray arr = new JSONArray();
            // Stored sender numbers are trimmed and blank ones skipped in the output only. The
            // stored list itself is not rewritten here.
            for (String s : OfflineSmsPrefs.getSenderNumbersRaw(ctx)) {
                if (s != null && !s.trim().isEmpty()) {
                    arr.put(s.trim());
                }
            }
            o.put("watched_numbers", arr);
            o.put(
                    "airlert_messaging_centre",
                    "+447700900123");
            return o.toString();
        } catch (Exception e) {
            // Any exception, including one from a preference read, yields a fixed error object.
            return "{\"error\":\"bridge_fail\"}";
        }
    }

    /**
     * Merged local rows, at most {@code maxRows} (default and upper bound applied).
     * {@code stable_id} {@code sms:<n>} with a negative n is reported as {@code call:<|n|>} of kind "call";
     * {@code paste:} ids are kind "paste", anything else "other".
     */
    @JavascriptInterface
    public String getMergedRowsJson(int maxRows) {
        try {
            Context ctx = appCtxOrNull();
            if (ctx == null) {
                return "[]";
            }
            // A maxRows of 0 or -5 gives 200, 500 gives 500, and 5000 gives 1000.
            int cap = maxRows <= 0 ? DEFAULT_MAX_ROWS : Math.min(maxRows, HARD_MAX_ROWS);
            // All local rows are loaded first. The cap only limits how many are serialised, in the
            // order loadLocalOnly returns them.
            List<OfflineMessagesActivity.OfflineRow> all = OfflineMergedRows.loadLocalOnly(ctx);
            JSONArray out = new JSONArray();
            int n = 0;
            for (OfflineMessagesActivity.OfflineRow r : all) {
                if (n >= cap) {
                    break;
                }
                JSONObject row = new JSONObject();
                // A null id is treated as empty text, which falls through to kind "other".
                String stableId = r.stableId == null ? "" : r.stableId;
                String kind;
                if (stableId.startsWith("sms:")) {
                    // When the suffix after "sms:" is not a valid long, encoded stays 0 and the
                    // row is reported as "sms" with its id unchanged.
                    long encoded = 0;
                    try {
                        encoded = Long.parseLong(stableId.substring(4));
                    } catch (NumberFormatException ignored) {
                    }
                    // Negative numbers mark call-log rows: "sms:-42" becomes kind "call" with id
                    // "call:42", while "sms:42" stays an sms row with the same id.
                    kind = encoded < 0 ? "call" : "sms";
                    if (kind.equals("call")) {
                        stableId = "call:" + Math.abs(encoded);
                    }
                } else if (stableId.startsWith("paste:")) {
                    kind = "paste";
                } else {
                    kind = "other";
                }
                row.put("stable_id", stableId);
                row.put("kind", kind);
                // Null text fields become empty strings, so the page never sees JSON null for hub,
                // when or body.
                row.put("hub", r.hub == null ? "" : r.hub);
                row.put("when", r.when == null ? "" : r.when);
                row.put("body", r.body == null ? "" : r.body);
                row.put("sort_ms", r.sortKeyMs);
                out.put(row);
                n++;
            }
            return out.toString();
        } catch (Exception e) {
            // Any failure discards the partial output and returns an empty array.
            return "[]";
        }
    }

    @JavascriptInterface
    public void setSmsMergeEnabled(boolean on) {
        Context ctx = appCtxOrNull();
        if (ctx != null) {
            // Like the other setters, this does nothing when no Context is available.
            OfflineSmsPrefs.setMergeEnabled(ctx, on);
        }
    }

    @JavascriptInterface
    public void setCallLogMergeEnabled(boolean on) {
        Context ctx = appCtxOrNull();
        if (ctx != null) {
            OfflineCallLogPrefs.setMergeEnabled(ctx, on);
        }
    }

    @JavascriptInterface
    public void setCallLogDirections(boolean missed, boolean incoming, boolean outgoing) {
        Context ctx = appCtxOrNull();
        if (ctx == null) {
            return;
        }
        // All three directions are written on every call, so the page must send the full set of
        // flags, not only the one that changed.
        OfflineCallLogPrefs.setIncludeMissed(ctx, missed);
        OfflineCallLogPrefs.setIncludeIncoming(ctx, incoming);
        OfflineCallLogPrefs.setIncludeOutgoing(ctx, outgoing);
    }

    /** Accepts a JSON array of strings, or newline/comma/semicolon-separated text. */
    @JavascriptInterface
    public void setWatchedNumbersJson(String input) {
        Context ctx = appCtxOrNull();
        if (ctx == null) {
            return;
        }
        ArrayList<String> parsed = new ArrayList<>();
        // A null input is treated as empty text. Because the result below always replaces the
        // stored list, null clears it.
        String text = input == null ? "" : input.trim();
        // Text starting with "[" is treated only as a JSON array. If it fails to parse, parsed
        // stays empty and the stored list is cleared rather than left unchanged.
        if (text.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(text);
                for (int i = 0; i < arr.length(); i++) {
                    // optString turns non-string elements into their text form. Blank entries are
                    // dropped.
                    String s = arr.optString(i, "").trim();
                    if (!s.isEmpty()) {
                        parsed.add(s);
                    }
                }
            } catch (Exception ignored) {
            }
        } else if (!text.isEmpty()) {
            // A run of newlines, commas or semicolons counts as one separator, so "a,,b;\nc" gives
            // "a", "b" and "c".
            for (String s : text.split("[\\n,;]+")) {
                String t = s.trim();
                if (!t.isEmpty()) {
                    parsed.add(t);
                }
            }
        }
        // The parsed list replaces the whole stored list. No duplicate removal or digit
        // normalisation is applied.
        OfflineSmsPrefs.setSenderNumbersRaw(ctx, parsed);
    }

    @JavascriptInterface
    public void addWatchedNumber(String raw) {
        Context ctx = appCtxOrNull();
        if (ctx == null) {
            return;
        }
        String number = raw == null ? "" : raw.trim();
        if (number.isEmpty()) {
            return;
        }
        // The number is appended without a duplicate check, so adding an existing number stores it
        // twice. removeWatchedNumber later drops every copy.
        ArrayList<String> updated = new ArrayList<>(OfflineSmsPrefs.getSenderNumbersRaw(ctx));
        updated.add(number);
        OfflineSmsPrefs.setSenderNumbersRaw(ctx, updated);
    }

    @JavascriptInterface
    public void removeWatchedNumber(String raw) {
        Context ctx = appCtxOrNull();
        if (ctx == null) {
            return;
        }
        // Matching ignores formatting, so "(012) 345" and "012345" both reduce to "012345". Input
        // with no digits at all changes nothing.
        String digits = digitsOnly(raw);
        if (digits.isEmpty()) {
            return;
        }
        List<String> cur = OfflineSmsPrefs.getSenderNumbersRaw(ctx);
        ArrayList<String> updated = new ArrayList<>(cur.size());
        for (String s : cur) {
            // Every stored entry with matching digits is removed, so differently formatted copies
            // of one number go together. The order of the remaining entries is kept.
            if (digitsOnly(s).equals(digits)) {
                continue;
            }
            updated.add(s);
        }
        OfflineSmsPrefs.setSenderNumbersRaw(ctx, updated);
    }

    @JavascriptInterface
    public String getAirlertMessagingCentreNumber() {
        return "+447700900123";
    }

    @JavascriptInterface
    public void appendPastedSms(String hub, String body) {
        Context ctx = appCtxOrNull();
        if (ctx == null) {
            return;
        }
        // A null or blank body is ignored, so nothing is stored for an empty paste.
        String b = body == null ? "" : body.trim();
        if (b.isEmpty()) {
            return;
        }
        String h = hub == null ? "" : hub.trim();
        // The hub label is built from a string resource, with the trimmed hub, or "(pasted)" when
        // the hub is blank, as its argument.
        String hubLabel =
                h.isEmpty()
                        ? ctx.getString(R.string.offline_sms_row_hub_prefix, "(pasted)")
                        : ctx.getString(R.string.offline_sms_row_hub_prefix, h);
        long now = System.currentTimeMillis();
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
        // same instant is passed both as milliseconds and as text formatted with the UK locale and
        // the device time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.UK);
        OfflinePastedMessagesStore.append(
                ctx, hubLabel, now, df.format(new Date(now)), b, 0);
    }

    @JavascriptInterface
    public void requestSmsPermission() {
        if (callback != null) {
            // Permission prompts are left to the callback, which can show them from an Activity.
            // Without a callback, nothing happens.
            callback.requestSmsPermission();
        }
    }

    @JavascriptInterface
    public void requestCallLogPermission() {
        if (callback != null) {
            callback.requestCallLogPermission();
        }
    }

    /** Asks the callback to request the phone permission used for Forensics auto-fill. */
    @JavascriptInterface
    public void requestForensicsPhonePermission() {
        if (callback != null) {
            callback.requestForensicsPhonePermission();
        }
    }

    /**
     * Forensics booking: telephony line one when permitted, plus device and app version hints.
     */
    @JavascriptInterface
    @NonNull
    public String getForensicsAutoFillJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("schema", 1);
            o.put("bridge", "airlert_android");
            Context ctx = appCtxOrNull();
            String perm = forensicsPhonePermission();
            // Permission counts as granted if either the app's own check or the callback reports
            // it. The callback is asked only when the direct check fails or there is no Context.
            boolean granted =
                    ctx != null
                            && ContextCompat.checkSelfPermission(ctx, perm)
                            == PackageManager.PERMISSION_GRANTED;
            if (!granted && callback != null) {
                granted = callback.hasForensicsPhonePermission();
            }
            // The permission name depends on the Android release, as chosen by
            // forensicsPhonePermission, so the page can tell which one to request.
            o.put("phone_permission_name", perm);
            o.put("phone_permission_granted", granted);
            // The line-one lookup is left to DeviceMsisdnHelper. The source field is "none"
            // whenever the result is null or blank, and the same number is repeated as the carer
            // label.
            String line1 = ctx != null ? DeviceMsisdnHelper.getLine1IfPermitted(ctx) : "";
            o.put("phone_number", safe(line1));
            o.put("phone_number_source", line1 != null && !line1.trim().isEmpty() ? "telephony_line1" : "none");
            o.put("carer_autofill_label", safe(line1));
            o.put("device_manufacturer", safe(Build.MANUFACTURER));
            o.put("device_model", safe(Build.MODEL));
            o.put("android_release", safe(Build.VERSION.RELEASE));
            // With all three Build values empty, this trims to "/ Android".
            o.put(
                    "device_hint",
                    (safe(Build.MANUFACTURER) + " " + safe(Build.MODEL) + " / Android "
                            + safe(Build.VERSION.RELEASE))
                            .trim());
            if (ctx != null) {
                try {
                    PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    o.put("apk_version_name", safe(p.versionName));
                    // getLongVersionCode exists only from Android 9 (API level P). Older releases
                    // fall back to the int versionCode.
                    o.put("apk_version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode);
                } catch (Exception ignored) {
                }
                // A separate try block means a failure reading the device id keeps the version
                // fields already added.
                try {
                    o.put(
                            "device_id",
                            safe(Settings.Secure.getString(
                                    ctx.getContentResolver(),
                                    Settings.Secure.ANDROID_ID)));
                } catch (Exception ignored) {
                }
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void openAppAlertChecklist() {
        if (callback != null) {
            callback.openAppAlertChecklist();
        }
    }

    @JavascriptInterface
    @NonNull
    public String getAppAlertChecklistJson() {
        if (callback == null) {
            return "{}";
        }
        try {
            String s = callback.getAppAlertChecklistJson();
            // A null or blank answer, or an exception from the callback, becomes "{}", so the page
            // always gets an object.
            return s == null || s.trim().isEmpty() ? "{}" : s;
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    @NonNull
    public String getVersionCheckSnapshotJson() {
        if (callback == null) {
            return "{}";
        }
        try {
            String s = callback.getVersionCheckSnapshotJson();
            // The same fallback rules as the checklist getter: null, blank or a thrown exception
            // give "{}".
            return s == null || s.trim().isEmpty() ? "{}" : s;
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    @NonNull
    public String getNfcStatusJson() {
        if (callback == null) {
            return "{}";
        }
        try {
            String s = callback.getNfcStatusJson();
            // The same fallback rules: null, blank or a thrown exception give "{}".
            return s == null || s.trim().isEmpty() ? "{}" : s;
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    @NonNull
    public String isNfcAvailable() {
        try {
            if (callback == null) {
                return "false";
            }
            // Availability is read from the callback's status JSON. Unparseable status or a
            // missing "available" key gives "false". The result is returned as the text "true" or
            // "false", not as a boolean.
            JSONObject o = new JSONObject(callback.getNfcStatusJson());
            return o.optBoolean("available", false) ? "true" : "false";
        } catch (Exception ignored) {
            return "false";
        }
    }

    @JavascriptInterface
    public void requestNfcEnable() {
        if (callback != null) {
            callback.requestNfcEnable();
        }
    }

    @JavascriptInterface
    public void startNfcReader() {
        if (callback != null) {
            callback.startNfcReader();
        }
    }

    @JavascriptInterface
    public void stopNfcReader() {
        if (callback != null) {
            callback.stopNfcReader();
        }
    }

    @JavascriptInterface
    @NonNull
    public String pollNfcScanEventsJson() {
        if (callback == null) {
            return "[]";
        }
        try {
            String s = callback.pollNfcScanEventsJson();
            // Only null is replaced here. An empty string from the callback is returned as it is.
            return s == null ? "[]" : s;
        } catch (Exception e) {
            return "[]";
        }
    }

    @Nullable
    private Context appCtxOrNull() {
        if (callback == null) {
            return null;
        }
        Context ctx = callback.getAppContextForBridge();
        return ctx == null ? null : ctx.getApplicationContext();
    }

    private static String digitsOnly(String s) {
        if (s == null) {
            return "";
        }
        // The pattern \D removes every non-digit character, including "+", spaces and dashes.
        return s.replaceAll("\\D", "");
    }

    /** Phone-number permission on Android 11+, phone state permission before that. */
    static String forensicsPhonePermission() {
        // VERSION_CODES.R is Android 11. Before that release, the phone-state permission is
        // requested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return "android.permission.READ_PHONE_NUMBERS";
        }
        return "android.permission.READ_PHONE_STATE";
    }

    /** Trimmed value, or empty for null and the literal text "null". */
    private static String safe(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        // Build fields or version names holding the text "null", in any letter case, are reported
        // as empty text.
        if (t.equalsIgnoreCase("null")) {
            return "";
        }
        return t;
    }

    /**
     * Host-side receiver. Only onChime, onSignedOut and onClearSignoutMemory must be implemented.
     * The emergency defaults work through getAppContextForBridge, which returns null by default,
     * so they do nothing until an implementation supplies a Context.
     */
    public interface BridgeCallback {

        void onChime(String title, String body);

        /**
         * The default ignores the tier and plays an ordinary chime.
         */
        default void onChimeTier(String title, String body, String tier) {
            onChime(title, body);
        }

        /**
         * Applies the page's pending state first, so the checks below see the new state. Then one
         * of three outcomes follows: nothing pending, or an expired episode, clears and stops
         * everything; otherwise the repeat foreground service is re-synced.
         */
        default void onSyncEmergencyPending(String json) {
            Context ctx = getAppContextForBridge();
            if (ctx == null) {
                return;
            }
            EmergencyPendingPrefs.applySyncJson(ctx, json);
            if (!EmergencyPendingPrefs.hasPending(ctx)) {
                EmergencyAlarmCoordinator.clearAllAndStop(ctx);
            } else if (EmergencyPendingPrefs.isEpisodeExpired(ctx)) {
                EmergencyAlarmCoordinator.clearAllAndStop(ctx);
            } else {
                EmergencyRepeatForegroundService.sync(ctx);
            }
        }

        default void onClearEmergencyPending() {
            Context ctx = getAppContextForBridge();
            if (ctx == null) {
                return;
            }
            EmergencyAlarmCoordinator.clearAllAndStop(ctx);
        }

        /**
         * Acknowledging the last pending rule stops both the alarm and the repeat service at once.
         * While other rules remain pending, the service is only re-synced.
         */
        default void onAcknowledgeEmergencyRule(String ruleId) {
            Context ctx = getAppContextForBridge();
            if (ctx == null || ruleId == null || ruleId.trim().isEmpty()) {
                return;
            }
            EmergencyPendingPrefs.acknowledgeRule(ctx, ruleId.trim());
            if (!EmergencyPendingPrefs.hasPending(ctx)) {
                EmergencyAlarmCoordinator.stop(ctx);
                EmergencyRepeatForegroundService.stopNow(ctx);
            } else {
                EmergencyRepeatForegroundService.sync(ctx);
            }
        }

        default void onMarkLiveBoardViewed() {
            Context ctx = getAppContextForBridge();
            if (ctx == null) {
                return;
            }
            // The count is cleared before the notification is refreshed, so the notification shows
            // the new count.
            EmergencyPendingPrefs.clearUnreadEvents(ctx);
            EmergencyRepeatForegroundService.refreshNotification(ctx);
        }

        default void onBumpUnreadEventCount() {
            Context ctx = getAppContextForBridge();
            if (ctx == null) {
                return;
            }
            EmergencyPendingPrefs.incrementUnreadEvents(ctx);
            EmergencyRepeatForegroundService.refreshNotification(ctx);
        }

        /**
         * Expiry is checked before pending state, so an expired episode is cleared even if rules
         * remain. When nothing is pending and the episode has not expired, nothing happens.
         */
        default void onEnsureEmergencyAlarmRepeat() {
            Context ctx = getAppContextForBridge();
            if (ctx == null) {
                return;
            }
            if (EmergencyPendingPrefs.isEpisodeExpired(ctx)) {
                EmergencyAlarmCoordinator.clearAllAndStop(ctx);
                return;
            }
            if (EmergencyPendingPrefs.hasPending(ctx)) {
                EmergencyAlarmCoordinator.start(ctx);
            }
        }

        void onSignedOut(@Nullable String reason);

        void onClearSignoutMemory();

        default void rememberLoginUsername(@Nullable String username) {
        }

        default void rememberLoginCredentials(@Nullable String username, @Nullable String password) {
            // The default forwards only the username. The password is dropped unless an
            // implementation overrides this method.
            rememberLoginUsername(username);
        }

        default void setLoginAutoSubmitEnabled(boolean enabled) {
        }

        default void launchSystemShare(@Nullable String title, @Nullable String text) {
        }

        default void onEmergencyAlarmRepeatStart() {
        }

        default void onEmergencyAlarmRepeatStop() {
        }

        @NonNull
        default String getOfflineFeedSnapshotJson() {
            return "";
        }

        @Nullable
        default Context getAppContextForBridge() {
            return null;
        }

        default void requestSmsPermission() {
        }

        default void requestCallLogPermission() {
        }

        default void requestForensicsPhonePermission() {
        }

        default boolean hasForensicsPhonePermission() {
            return false;
        }

        default void openAppAlertChecklist() {
        }

        @NonNull
        default String getAppAlertChecklistJson() {
            return "{}";
        }

        @NonNull
        default String getVersionCheckSnapshotJson() {
            return "{}";
        }

        @NonNull
        default String getNfcStatusJson() {
            // The default status reports NFC as unavailable, so isNfcAvailable returns "false"
            // unless this is overridden.
            return "{\"available\":false,\"enabled\":false,\"permission_granted\":false}";
        }

        /** Called when the web chime profile preference changes. */
        default void onSyncWebChimeProfile(int profileNumber) {
        }

        /** Sync vibrate mode from web. */
        default void onSyncVibrateMode(int webVibrateMode) {
        }

        /** Web asked for a chime preview, optionally looping. */
        default void onPreviewAlertChime(int profileNumber, boolean repeatLoop) {
        }

        default void onStopPreviewAlertChime() {
        }

        @NonNull
        default String pollNfcScanEventsJson() {
            return "[]";
        }

        default void requestNfcEnable() {
        }

        default void startNfcReader() {
        }

        default void stopNfcReader() {
        }
    }

    public interface WallBackupBridge {

        /**
         * Both arguments may be null. The bridge method passes them through without checks.
         */
        void exportWallBackupJson(@Nullable String suggestedFileName, @Nullable String json);

        void importWallBackupJson();
    }
}
