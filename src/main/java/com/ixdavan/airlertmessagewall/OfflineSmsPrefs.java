/*
 * Stores the SMS merge switch and the list of watched sender numbers. The list is kept as a JSON
 * array string, so order and duplicates survive. matchesAnySender reads that list and compares
 * each entry with an incoming address after reducing both to digits. It accepts an exact match or
 * a national and an international form of the same number.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * SMS inbox merge switch and the watched sender numbers (kept as typed, in order).
 */
public final class OfflineSmsPrefs {

    private static final String PREFS = "airlert_offline_sms";
    private static final String K_MERGE = "merge_enabled";
    private static final String K_SENDERS = "sender_numbers_json";

    private OfflineSmsPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Default off. */
    public static boolean isMergeEnabled(Context c) {
        return prefs(c).getBoolean(K_MERGE, false);
    }

    public static void setMergeEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean(K_MERGE, on).apply();
    }

    public static List<String> getSenderNumbersRaw(Context c) {
        List<String> out = new ArrayList<>();
        try {
            // A missing key parses as "[]". If parsing throws, the exception is swallowed before
            // the loop adds anything, giving an empty list. Each element is read through
            // optString, with "" as the fallback.
            JSONArray arr = new JSONArray(prefs(c).getString(K_SENDERS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.optString(i, ""));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setSenderNumbersRaw(Context c, List<String> numbers) {
        JSONArray arr = new JSONArray();
        for (String n : numbers) {
            arr.put(n);
        }
        prefs(c).edit().putString(K_SENDERS, arr.toString()).apply();
    }

    /**
     * Digits-only compare; "+44 7700 900123", "0044 7700900123" and "07700900123" all match.
     * A null or blank address matches nothing.
     */
    public static boolean matchesAnySender(Context c, String address) {
        String a = digits(address);
        if (a.isEmpty()) {
            return false;
        }
        for (String s : getSenderNumbersRaw(c)) {
            String d = digits(s);
            // Blank entries are skipped. The national check runs in both directions because either
            // side may be the one written with a leading 0. Example: entry "7700900123" against
            // address "447700900123" fails: the two are not equal and neither starts with 0.
            if (!d.isEmpty() && (d.equals(a) || nationalMatch(d, a) || nationalMatch(a, d))) {
                return true;
            }
        }
        return false;
    }

    /** Digits only, with a leading "00" international prefix dropped. */
    private static String digits(String raw) {
        if (raw == null) {
            return "";
        }
        String d = raw.replaceAll("[^0-9]", "");
        // Example: "00 44 12" becomes "4412"; a lone "00" becomes empty and so matches nothing.
        return d.startsWith("00") ? d.substring(2) : d;
    }

    /** national "0" + n matches international country code (1–3 digits) + n. */
    private static boolean nationalMatch(String national, String intl) {
        // A lone "0" is rejected, because an empty rest would satisfy endsWith for every number.
        if (!national.startsWith("0") || national.length() < 2) {
            return false;
        }
        String rest = national.substring(1);
        // cc is how many leading digits the international form has beyond the national number less
        // its 0. Example: national 0123456 (rest 123456) against 33123456 gives cc 2, a match; a
        // difference of 0 or of 4 or more digits is rejected.
        int cc = intl.length() - rest.length();
        return cc >= 1 && cc <= 3 && intl.endsWith(rest);
    }
}
