/*
 * Runs two bundled JavaScript assets in a WebView, but only for pages that KioskHelper classifies
 * as NCD or GNC for the given wall codes. Each asset is read once as UTF-8 text and kept in a
 * static field, so later page loads reuse the same strings. The fit script is always evaluated
 * before the strict one.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * NCD/GNC kiosk: injects the viewport fit and strict scripts from the app assets into the WebView.
 */
public final class KioskViewportFit {

    private static String cachedFitJs;
    private static String cachedStrictJs;

    private KioskViewportFit() {}

    public static void injectIfKiosk(Context context, WebView wv, String pageUrl, String[] wallCodes) {
        if (TextUtils.isEmpty(pageUrl) || !KioskHelper.isNcdOrGnc(pageUrl, wallCodes)) {
            return;
        }
        Context app = context.getApplicationContext();
        // A failed load leaves the cache null, so the asset is read again on the next call. An
        // empty asset is cached and then simply skipped.
        if (cachedFitJs == null) {
            cachedFitJs = loadAsset(app, "airlert_kiosk_fit.js");
        }
        if (cachedStrictJs == null) {
            cachedStrictJs = loadAsset(app, "airlert_kiosk_strict.js");
        }
        if ((cachedFitJs == null || cachedFitJs.isEmpty()) && (cachedStrictJs == null || cachedStrictJs.isEmpty())) {
            return;
        }
        if (cachedFitJs != null && !cachedFitJs.isEmpty()) {
            wv.evaluateJavascript(cachedFitJs, null);
        }
        if (cachedStrictJs != null && !cachedStrictJs.isEmpty()) {
            wv.evaluateJavascript(cachedStrictJs, null);
        }
    }

    private static String loadAsset(Context app, String assetName) {
        try (InputStream is = app.getAssets().open(assetName);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // available() is only a sizing hint; the capacity is never below 8192 chars.
            StringBuilder sb = new StringBuilder(Math.max(8192, is.available()));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so each line gets a '\n' back, which also
                // leaves one trailing newline.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
