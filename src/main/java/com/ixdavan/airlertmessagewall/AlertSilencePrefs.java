package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Device-local rules for silencing incoming alert delivery without disabling notifications globally.
 * <p>
 * Modes:
 * <ul>
 *   <li>{@link #MODE_OFF} — alerts behave normally.</li>
 *   <li>{@link #MODE_DURATION} — until a wall-clock instant.</li>
 *   <li>{@link #MODE_DAILY} — block incoming alerts daily between local times (e.g. 22:00→06:00).</li>
 * </ul>
 */
public final class AlertSilencePrefs {

    private static final String PREFS = "airlert_alert_silence";
    private static final String KEY_MODE = "mode";
    private static final String KEY_UNTIL_MS = "until_ms";
    private static final String KEY_DAILY_FROM = "daily_from_hm";
    private static final String KEY_DAILY_TO = "daily_to_hm";

    public static final String MODE_OFF = "off";
    public static final String MODE_DURATION = "duration";
    public static final String MODE_DAILY = "daily";

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AlertSilencePrefs() {}

    public static void setOff(Context c) {
        // clear() removes every key, including the daily window, so the getters fall back to 22:00
        // and 06:00 afterwards.
        sp(c).edit().clear().apply();
    }

    /** @param hours clamped to 1..24 */
    public static void setDurationHoursFromNow(Context c, int hours) {
        // Clamped, so 0 becomes 1 and 48 becomes 24. For example, 8 hours gives until = now +
        // 28,800,000 ms.
        int h = Math.max(1, Math.min(24, hours));
        // This is wall-clock time, so changing the system clock moves the expiry.
        long until = System.currentTimeMillis() + h * DateUtils.HOUR_IN_MILLIS;
        sp(c).edit()
                .putString(KEY_MODE, MODE_DURATION)
                .putLong(KEY_UNTIL_MS, until)
                .remove(KEY_DAILY_FROM)
                .remove(KEY_DAILY_TO)
                .apply();
    }

    /**
     * @param fromHm24 local e.g. "22:00"
     * @param toHm24   local e.g. "06:00"
     */
    public static void setDailyWindow(Context c, String fromHm24, String toHm24) {
        // Times are only normalised, never validated. An unparsable value is stored, and
        // shouldBlockAlertsNow then returns false.
        sp(c).edit()
                .putString(KEY_MODE, MODE_DAILY)
                .remove(KEY_UNTIL_MS)
                .putString(KEY_DAILY_FROM, normaliseHm(fromHm24))
                .putString(KEY_DAILY_TO, normaliseHm(toHm24))
                .apply();
    }

    public static String getMode(Context c) {
        return sp(c).getString(KEY_MODE, MODE_OFF);
    }

    /** @return true if blocking is armed (does not imply "now" is inside the window). */
    public static boolean isArmed(Context c) {
        String m = getMode(c);
        return MODE_DURATION.equals(m) || MODE_DAILY.equals(m);
    }

    /**
     * True when incoming alerts should be suppressed right now.
     */
    public static boolean shouldBlockAlertsNow(Context c) {
        String m = getMode(c);
        // An unknown stored mode is not armed, so it never blocks.
        if (MODE_OFF.equals(m) || !isArmed(c)) return false;
        long now = System.currentTimeMillis();
        if (MODE_DURATION.equals(m)) {
            long until = sp(c).getLong(KEY_UNTIL_MS, 0L);
            // An expired duration stays stored as MODE_DURATION, so isArmed remains true while
            // nothing is blocked.
            return until > now;
        }
        if (MODE_DAILY.equals(m)) {
            String from = sp(c).getString(KEY_DAILY_FROM, "22:00");
            String to = sp(c).getString(KEY_DAILY_TO, "06:00");
            Integer fromMin = parseHmToMinutesToday(from);
            Integer toMin = parseHmToMinutesToday(to);
            if (fromMin == null || toMin == null) return false;
            int cur = minutesOfDayLocal();
            // When from equals to (e.g. "08:00"→"08:00"), the overnight branch runs and cur >=
            // fromMin || cur < fromMin is always true, so alerts are blocked all day.
            if (fromMin < toMin) {
                return cur >= fromMin && cur < toMin;
            }
            // Overnight window (e.g. 22→06)
            return cur >= fromMin || cur < toMin;
        }
        return false;
    }

    public static String getDailyFromHm(Context c) {
        return sp(c).getString(KEY_DAILY_FROM, "22:00");
    }

    public static String getDailyToHm(Context c) {
        return sp(c).getString(KEY_DAILY_TO, "06:00");
    }

    /** JSON snapshot of the stored silence rule for web storage; null when off. */
    public static String jsonForWebStorage(Context c) {
        try {
            String m = getMode(c);
            if (MODE_OFF.equals(m)) return null;
            JSONObject o = new JSONObject();
            o.put("v", 1);
            o.put("mode", m);
            if (MODE_DURATION.equals(m)) {
                o.put("untilMs", sp(c).getLong(KEY_UNTIL_MS, 0L));
            } else if (MODE_DAILY.equals(m)) {
                o.put("dailyFrom", sp(c).getString(KEY_DAILY_FROM, "22:00"));
                o.put("dailyTo", sp(c).getString(KEY_DAILY_TO, "06:00"));
            }
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static int minutesOfDayLocal() {
        // Uses the default time zone at call time, so a zone change shifts the window.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    private static Integer parseHmToMinutesToday(String hm) {
        String s = normaliseHm(hm);
        String[] p = s.split(":");
        // An empty or colon-less value yields a single part and is rejected.
        if (p.length < 2) return null;
        try {
            int h = Integer.parseInt(p[0].trim());
            int min = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || min < 0 || min > 59) return null;
            return h * 60 + min;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String normaliseHm(String hm) {
        if (hm == null) return "00:00";
        String s = hm.trim();
        // Pads a single-digit hour, e.g. "9:30" → "09:30". Only a 4-character value starting with
        // a digit is padded.
        if (s.length() == 4 && Character.isDigit(s.charAt(0))) {
            return "0" + s;
        }
        return s;
    }
}
