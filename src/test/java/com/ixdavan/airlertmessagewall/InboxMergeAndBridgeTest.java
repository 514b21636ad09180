/*
 * Checks the JavaScript bridge that MainActivity attaches to its WebView. It merges watched SMS
 * and call-log rows with pasted notes, filters them by permission and call direction, caps the SMS
 * rows, keeps the watched-number list, and reports app info, chime titles and forensics autofill.
 * Rows is registered under both the "sms" and "call_log" authorities, so the helper inserts reach
 * it through the normal content URIs.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SMS inbox and call-log merge and the JavaScript bridge MainActivity adds as "AirlertAndroid". */
@RunWith(RobolectricTestRunner.class)
public class InboxMergeAndBridgeTest {

    /** Stand-in for the phone's SMS and call-log providers: rows newest first, columns as asked. */
    public static class Rows extends ContentProvider {
        /**
         * Holds whatever the helpers insert; query ignores the selection, arguments and sort
         * order, so matching numbers and limiting rows are left entirely to the bridge.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Always newest first by "date"; a requested column that was never inserted comes back
            // as null through v.get.
            rows.stream().sorted(Comparator.comparing((ContentValues v) -> v.getAsLong("date")).reversed())
                    .forEach(v -> c.addRow(Arrays.stream(cols).map(v::get).toArray()));
            return c;
        }

        @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return u; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AirlertJavascriptBridge bridge;

    @Before
    public void setUp() {
        // These authorities are the ones behind Telephony.Sms.Inbox.CONTENT_URI and
        // CallLog.Calls.CONTENT_URI.
        Robolectric.setupContentProvider(Rows.class, "sms");
        Robolectric.setupContentProvider(Rows.class, "call_log");
        // setup() runs the full lifecycle, so the WebView exists and the interface has been added
        // by the time it is looked up.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (AirlertJavascriptBridge) shadowOf((WebView) a.findViewById(R.id.webview))
                .getJavascriptInterface("AirlertAndroid");
    }

    private void sms(long id, String from, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    private void call(long id, String number, int type, long duration, long date) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("number", number);
        v.put("date", date);
        v.put("duration", duration);
        v.put("type", type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Test
    public void watchedSmsAndCalls_mergedWithPastedRows_reportedByKind() throws Exception {
        // "+447700900123" and the watched "07700 900123" share their last digits and match;
        // "+449999" matches no watched number and is never returned.
        sms(1, "+447700900123", "Fall Room 2", 3000);
        sms(2, "+449999", "Spam", 4000);
        call(7, "07700900456", CallLog.Calls.OUTGOING_TYPE, 125, 2000);
        // The missed row (5000) and rejected row (6000) are newer than the kept calls but do not
        // appear, because missed calls are switched off below and the rejected row is dropped too.
        call(8, "07700900456", CallLog.Calls.MISSED_TYPE, 0, 5000);
        call(9, "+447700900456", CallLog.Calls.REJECTED_TYPE, 0, 6000);
        call(10, "+447700900456", CallLog.Calls.INCOMING_TYPE, 45, 1000);
        // The list is given as a semicolon-separated string, not JSON; the state below shows each
        // entry trimmed but otherwise stored as typed.
        bridge.setWatchedNumbersJson("07700 900123; +44 7700 900456");
        bridge.setSmsMergeEnabled(true);
        bridge.setCallLogMergeEnabled(true);
        // Merging is on but READ_SMS and READ_CALL_LOG are not granted yet, so nothing is read.
        assertEquals("[]", bridge.getMergedRowsJson(0)); // no read permissions yet
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        bridge.setCallLogDirections(false, true, true);
        // A blank hub falls back to "SMS · (pasted)" and the body is trimmed, while the next
        // call's blank body is dropped: only one pasted row appears among the 4.
        bridge.appendPastedSms(" ", " Pasted note ");
        bridge.appendPastedSms("Ward A", "  ");

        // Expected order: the pasted row, then sms:1 (date 3000), call:7 (2000) and call:10
        // (1000), newest first.
        JSONArray rows = new JSONArray(bridge.getMergedRowsJson(0));
        assertEquals(4, rows.length());
        assertEquals("paste", rows.getJSONObject(0).getString("kind"));
        assertEquals("SMS · (pasted)", rows.getJSONObject(0).getString("hub"));
        assertEquals("Pasted note", rows.getJSONObject(0).getString("body"));
        assertEquals("sms:1", rows.getJSONObject(1).getString("stable_id"));
        assertEquals("SMS · +447700900123", rows.getJSONObject(1).getString("hub"));
        JSONObject out = rows.getJSONObject(2);
        assertEquals("call:7", out.getString("stable_id"));
        assertEquals("call", out.getString("kind"));
        // 125 seconds prints as "2m 5s" and 45 as "45s"; the number shown is the one stored in the
        // call row, not the watched form.
        assertEquals("\u2197 Outgoing call \u00b7 2m 5s \u00b7 07700900456", out.getString("body"));
        assertEquals("\ud83d\udcde Incoming call \u00b7 45s \u00b7 +447700900456", rows.getJSONObject(3).getString("body"));

        JSONObject state = new JSONObject(bridge.getMergeStateJson());
        assertTrue(state.getBoolean("sms_merge_on") && state.getBoolean("has_read_call_log_permission"));
        assertTrue(!state.getBoolean("include_missed") && state.getBoolean("include_outgoing"));
        assertEquals("[\"07700 900123\",\"+44 7700 900456\"]", state.getJSONArray("watched_numbers").toString());
    }

    @Test
    public void smsMerge_capsMatchedRowsAt400() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        bridge.setWatchedNumbersJson("[\"+447700900123\"]");
        bridge.setSmsMergeEnabled(true);
        sms(9999, "+441111", "other", 99999);
        for (int i = 1; i <= 401; i++) sms(i, "07700900123", "m" + i, i);
        JSONArray rows = new JSONArray(bridge.getMergedRowsJson(1000));
        assertEquals(400, rows.length());
        assertEquals("m401", rows.getJSONObject(0).getString("body"));
    }

    @Test
    public void watchedNumbers_addAndRemoveByDigits() {
        // The blank entry is dropped when the list is stored.
        bridge.setWatchedNumbersJson("[\"+44 7700 900123\", \" \"]");
        // The added number is stored trimmed as "0123".
        bridge.addWatchedNumber(" 0123 ");
        // Removal matches by digits, so dashes against spaces still removes "+44 7700 900123".
        bridge.removeWatchedNumber("+44-7700-900123");
        assertEquals(Arrays.asList("0123"), OfflineSmsPrefs.getSenderNumbersRaw(app));
    }

    @Test
    public void appInfo_clampedChime_andForensicsAutofill() throws Exception {
        JSONObject info = new JSONObject(bridge.getAirlertAppInfoJson());
        assertEquals("1.4.19", info.getString("version_name"));
        assertEquals(24, info.getInt("version_code"));

        char[] longTitle = new char[500];
        Arrays.fill(longTitle, 'x');
        // A 500-character title is cut to 400 characters plus one ellipsis character, giving the
        // 401 below.
        bridge.onChime(new String(longTitle), null);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertEquals(401, title.length());
        assertTrue(title.endsWith("x\u2026"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // The line-1 number is reported trimmed, with "telephony_line1" as its source.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(" +447700900999 ");
        JSONObject f = new JSONObject(bridge.getForensicsAutoFillJson());
        assertTrue(f.getBoolean("phone_permission_granted"));
        assertEquals("+447700900999", f.getString("phone_number"));
        assertEquals("telephony_line1", f.getString("phone_number_source"));
        assertEquals(24, f.getInt("apk_version_code"));
    }
}
