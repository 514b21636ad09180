/*
 * Splits a pasted message into a sent time and a body. It scans lines from top to bottom for the
 * first date-time it can read, in a UK day-first portal style, a numeric day/month/year style or
 * an ISO style, and takes that line out of the body. When nothing parses, the time falls back to
 * now and the whole trimmed text becomes the body. The display text is the matched fragment for
 * the portal style and a device-locale medium date-time otherwise.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts sent time and message body from pasted message snippets (UK date formats).
 */
final class SmsPasteParse {

    static final class Result {
        final long whenMs;
        /** Shown in UI, e.g. device-format sent line */
        final String whenDisplay;
        /** Message body (without the sent line when one was found) */
        final String body;

        Result(long whenMs, String whenDisplay, String body) {
            this.whenMs = whenMs;
            this.whenDisplay = whenDisplay;
            this.body = body;
        }
    }

    /**
     * Matches fragments such as "5 Mar 2024, 9:30": a day, a 3–9 letter month word, a four-digit
     * year, a comma, then hours and minutes.
     */
    private static final Pattern PORTAL_DISPLAY = Pattern.compile(
        "\\b\\d{1,2}\\s+[A-Za-z]{3,9}\\s+\\d{4},\\s*\\d{1,2}:\\d{2}\\b");

    /**
     * Matches numeric day-first forms such as "05.03.24 09:30" or "5/3/2024, 9:30", with slash,
     * dot or dash separators and an optional comma before the time.
     */
    private static final Pattern NUMERIC_DATE_TIME = Pattern.compile(
        "\\b\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4},?\\s+\\d{1,2}:\\d{2}\\b");

    private SmsPasteParse() {}

    static Result parse(Context context, String raw) {
        // raw must not be null, because trim is called on it directly. Blank input gives an empty
        // body stamped with the current time.
        String text = raw.trim();
        if (text.isEmpty()) {
            long now = System.currentTimeMillis();
            return new Result(now, formatDevice(context, now), "");
        }

        String[] lines = text.split("\\r?\\n");
        List<String> list = new ArrayList<>();
        for (String s : lines) {
            list.add(s);
        }

        SimpleDateFormat portalFmt = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK);
        portalFmt.setLenient(true);
        portalFmt.setTimeZone(TimeZone.getDefault());
        // "yy" reads a two-digit year in the current century window and longer years as written.
        SimpleDateFormat hmFmt = new SimpleDateFormat("dd/MM/yy, HH:mm", Locale.UK);
        hmFmt.setLenient(true);
        hmFmt.setTimeZone(TimeZone.getDefault());
        // The ISO format is strict and read in UK time, so a pasted "2024-03-05 09:30:00" gives
        // the same instant whatever the device time zone. It is tried against the whole line,
        // which must begin with the date.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        isoFmt.setLenient(false);
        isoFmt.setTimeZone(TimeZone.getTimeZone("Europe/London"));

        Long parsedMs = null;
        String whenDisplay = null;
        int removeOnlyIndex = -1;

        // For each non-blank line the three formats are tried in order, and the first success ends
        // the whole scan, so an earlier line always wins over a later one.
        outer:
        for (int i = 0; i < list.size(); i++) {
            String line = list.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher pm = PORTAL_DISPLAY.matcher(line);
            if (pm.find()) {
                String frag = pm.group();
                try {
                    Date d = portalFmt.parse(frag);
                    if (d != null) {
                        parsedMs = d.getTime();
                        whenDisplay = frag;
                        removeOnlyIndex = i;
                        break outer;
                    }
                } catch (ParseException ignored) {
                    // try next pattern
                }
            }
            Matcher hm = NUMERIC_DATE_TIME.matcher(line);
            if (hm.find()) {
                // Dashes and dots become slashes, and the gap before the time ", ", so hmFmt can
                // read the fragment as UK day/month/year.
                String frag = hm.group().replaceAll("[.-]", "/").replaceFirst(",?\\s+", ", ");
                // Parsed as UK dd/MM
                try {
                    // For example, "05-03-24 09:30" becomes "05/03/24, 09:30", which reads as 5
                    // March with the year taken by the two-digit rule above.
                    Date d = hmFmt.parse(frag);
                    if (d != null) {
                        parsedMs = d.getTime();
                        whenDisplay = formatDevice(context, parsedMs);
                        removeOnlyIndex = i;
                        break outer;
                    }
                } catch (ParseException ignored) {
                    // try next
                }
            }
            try {
                Date d = isoFmt.parse(line);
                if (d != null) {
                    parsedMs = d.getTime();
                    whenDisplay = formatDevice(context, parsedMs);
                    removeOnlyIndex = i;
                    break outer;
                }
            } catch (ParseException ignored) {
                // continue
            }
        }

        if (parsedMs == null) {
            long now = System.currentTimeMillis();
            return new Result(now, formatDevice(context, now), text);
        }

        // Rebuilds the body from the original lines minus the date line, skipping blank lines
        // before the first kept one and joining the rest with newlines. For example, the lines
        // "Hi", a date line and "Bye" give "Hi" and "Bye" joined by one newline.
        StringBuilder body = new StringBuilder();
        for (int j = 0; j < list.size(); j++) {
            if (j == removeOnlyIndex) {
                continue;
            }
            String line = list.get(j);
            if (line.trim().isEmpty() && body.length() == 0) {
                continue;
            }
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(line);
        }
        String b = body.toString().trim();
        // When the date line was the only content, the full trimmed text, date included, is kept
        // as the body so it is never empty.
        if (b.isEmpty()) {
            b = text;
        }

        return new Result(parsedMs, whenDisplay != null ? whenDisplay : formatDevice(context, parsedMs), b);
    }

    /**
     * Builds a fresh medium date-time formatter in the default locale on each call.
     */
    private static String formatDevice(Context c, long ms) {
        return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(new Date(ms));
    }
}
