/*
 * Decides whether a page URL belongs to an NCD or GNC wall by a substring search for the
 * configured codes.
 */
package com.ixdavan.airlertmessagewall;

import java.util.Locale;

/** NCD/GNC wall check on page URLs. */
public final class KioskHelper {

    private KioskHelper() {}

    /** True when the lower-cased URL contains one of the non-empty codes; false for null or "". */
    public static boolean isNcdOrGnc(String url, String[] wallCodes) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // Only the URL is lower-cased, so a code must itself be lower case to ever match.
        String lower = url.toLowerCase(Locale.ROOT);
        for (String code : wallCodes) {
            if (code != null && !code.isEmpty() && lower.contains(code)) {
                return true;
            }
        }
        return false;
    }
}
