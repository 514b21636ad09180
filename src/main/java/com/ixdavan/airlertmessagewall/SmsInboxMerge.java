/*
 * Collects the newest device inbox SMS whose sender matches the configured sender list and turns
 * each one into an OfflineMessagesActivity.OfflineRow for the merged list, with its time formatted
 * in the device locale. It runs only when READ_SMS is granted, merge is on and the sender list is
 * non-empty; otherwise it returns an empty list.
 */
package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SMS Inbox reading for Hub merge.
 */
public final class SmsInboxMerge {

    /**
     * Caps the rows returned. Only matching messages count toward it, so with newest-first order
     * the result holds at most the 400 most recent matches.
     */
    private static final int MAX_SMS = 400;

    private SmsInboxMerge() {}

    static boolean hasReadSmsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Loads messages from the device SMS inbox whose address matches the user sender list.
     * Returns an empty list if merge is off, the sender list is empty, or READ_SMS is not granted.
     */
    static List<OfflineMessagesActivity.OfflineRow> loadSmsRows(Context context) {
        List<OfflineMessagesActivity.OfflineRow> out = new ArrayList<>();
        // Each gate short-circuits, so the provider is never queried when any one of the three
        // fails.
        if (!hasReadSmsPermission(context) || !OfflineSmsPrefs.isMergeEnabled(context)
                || OfflineSmsPrefs.getSenderNumbersRaw(context).isEmpty()) {
            return out;
        }
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        String[] projection = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE};
        try {
            ContentResolver cr = context.getContentResolver();
            try (Cursor c = cr.query(
                Telephony.Sms.Inbox.CONTENT_URI, projection, null, null, Telephony.Sms.DATE + " DESC")) {
                if (c == null) {
                    return out;
                }
                // Rows arrive newest first because of the DATE DESC sort. The loop ends at the end
                // of the cursor or once the cap is reached, whichever comes first.
                while (c.moveToNext() && out.size() < MAX_SMS) {
                    long smsId = c.getLong(0);
                    String address = c.getString(1);
                    if (!OfflineSmsPrefs.matchesAnySender(context, address)) {
                        continue;
                    }
                    @Nullable String body = c.getString(2);
                    long ms = c.getLong(3);
                    String whenDisplay = df.format(new Date(ms));
                    // The row label comes from a string resource filled with the display form of
                    // the sender address.
                    String line = context.getString(R.string.offline_sms_row_hub_prefix, displayAddress(address));
                    out.add(OfflineMessagesActivity.OfflineRow.fromSms(smsId, ms, line, whenDisplay, body));
                }
            }
        } catch (Exception ignored) {
            // Provider query failed; return what was read so far
        }
        return out;
    }

    /**
     * A blank or whitespace-only address becomes "?" so the label never shows an empty sender.
     */
    private static String displayAddress(String a) {
        String t = a.trim();
        return t.isEmpty() ? "?" : t;
    }
}
