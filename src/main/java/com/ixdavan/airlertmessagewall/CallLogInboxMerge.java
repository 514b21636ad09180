/*
 * Reads the device call log and turns calls from configured sender numbers into read-only inbox
 * rows. Rows are filtered by the user's incoming, outgoing and missed switches. loadCallLogRows
 * returns an empty list unless READ_CALL_LOG is granted, merge is enabled and at least one sender
 * number is set. buildCallBody, formatDuration and displayAddress compose each row's text from the
 * raw columns.
 */
package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds read-only "call summary" rows for the SMS Hub when the user enables call-log merge.
 * Only reads the call log — nothing is written to the phone provider.
 */
public final class CallLogInboxMerge {

    /**
     * The cap counts only rows that pass both the sender and type filters; skipped rows do not use
     * up the budget.
     */
    private static final int MAX_CALLS = 400;

    private CallLogInboxMerge() {}

    static boolean hasReadCallLogPermission(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    static List<OfflineMessagesActivity.OfflineRow> loadCallLogRows(Context c) {
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        if (!hasReadCallLogPermission(c) || !OfflineCallLogPrefs.isMergeEnabled(c)) return out;
        // Only calls from configured sender numbers are shown; none configured means no rows.
        if (OfflineSmsPrefs.getSenderNumbersRaw(c).isEmpty()) return out;

        boolean incoming = OfflineCallLogPrefs.includeIncoming(c);
        boolean outgoing = OfflineCallLogPrefs.includeOutgoing(c);
        boolean missed = OfflineCallLogPrefs.includeMissed(c);

        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        String[] cols = {
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
        };
        // Sorting by DATE descending means the cap keeps the newest matching calls; a null cursor
        // yields an empty list.
        try (Cursor cur = c.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, cols, null, null, CallLog.Calls.DATE + " DESC")) {
            if (cur == null) return out;
            while (cur.moveToNext() && out.size() < MAX_CALLS) {
                // Column indexes 0 to 5 follow the order of cols.
                long callId = cur.getLong(0);
                String number = cur.getString(1);
                if (!OfflineSmsPrefs.matchesAnySender(c, number)) continue;
                String name = cur.getString(2);
                long dateMs = cur.getLong(3);
                long duration = cur.getLong(4);
                int type = cur.getInt(5);

                boolean pass;
                // Rejected calls follow the missed switch; voicemail and every other type,
                // including unknown ones, fall under the incoming switch.
                if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
                    pass = missed;
                } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                    pass = outgoing;
                } else {
                    pass = incoming;
                }
                if (!pass) continue;

                String body = buildCallBody(type, duration, number, name);
                String stamp = df.format(new Date(dateMs));
                String from = displayAddress(number, name);
                // The row id is the negated provider _ID, so call 57 becomes -57; the sender text
                // is the hub prefix string formatted with the display address.
                out.add(OfflineMessagesActivity.OfflineRow.fromSms(
                        -callId, dateMs, c.getString(R.string.offline_sms_row_hub_prefix, from), stamp, body));
            }
        } catch (Exception ignored) {
            // Call-log errors must not break the SMS list.
        }
        // If the query throws partway through, the rows collected before the failure are still
        // returned.
        return out;
    }

    private static String buildCallBody(
            int type, long durationSec, String number, String cachedName) {
        String who = displayAddress(number, cachedName);
        String durationText = formatDuration(durationSec);
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                return "\u2197 Outgoing call \u00b7 " + durationText + " \u00b7 " + who;
            case CallLog.Calls.MISSED_TYPE:
                return "\u260e Missed call from " + who;
            case CallLog.Calls.REJECTED_TYPE:
                return "\u26d4 Rejected call from " + who;
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "\ud83d\udced Voicemail from " + who;
            case CallLog.Calls.INCOMING_TYPE:
            default:
                return "\ud83d\udcde Incoming call \u00b7 " + durationText + " \u00b7 " + who;
        }
    }

    private static String formatDuration(long sec) {
        // Example: 0 or negative gives "0s", 45 gives "45s", 125 gives "2m 5s", and 3700 gives
        // "61m 40s", since there is no hours unit.
        if (sec <= 0) return "0s";
        long m = sec / 60;
        long s = sec % 60;
        if (m == 0) return s + "s";
        return m + "m " + s + "s";
    }

    private static String displayAddress(String number, String cachedName) {
        String n = (number == null) ? "" : number.trim();
        String nm = (cachedName == null) ? "" : cachedName.trim();
        // Example: number "555" with cached name "Home" gives "555 (Home)"; a blank name gives
        // "555"; both blank gives "?".
        if (n.isEmpty() && nm.isEmpty()) return "?";
        if (nm.isEmpty()) return n;
        if (n.isEmpty()) return nm;
        return n + " (" + nm + ")";
    }
}
