/*
 * Holds the OkHttp client shared by the portal requests, with connect, read and whole-call
 * timeouts. It also copies cookies that a portal response sets into the WebView's CookieManager,
 * so native requests and the WebView keep using one session.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Shared OkHttp + cookie merge for authenticated portal requests (hub ACK, saved-message settings sync).
 */
final class PortalHttp {

    private PortalHttp() {}

    /**
     * callTimeout bounds the whole call at 25 seconds, including the up-to-12-second connect and
     * all reads.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(25, TimeUnit.SECONDS)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build();

    static void mergeSetCookieIntoWebView(@NonNull Context ctx, @NonNull Response resp) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        String base = portalBaseCookieUrl(ctx);
        Headers h = resp.headers();
        boolean any = false;
        // Every header entry is visited, so a response with several Set-Cookie headers has each
        // one stored; names are matched case-insensitively.
        for (int i = 0; i < h.size(); i++) {
            String name = h.name(i);
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name)) {
                try {
                    // Each cookie is stored against the portal base URL, not the request URL. A
                    // cookie the CookieManager rejects is skipped, and the rest are still stored.
                    cm.setCookie(base, h.value(i));
                    any = true;
                } catch (Exception ignored) {
                }
            }
        }
        // Flushing happens only when at least one cookie was stored, which writes them to
        // persistent storage.
        if (any) {
            try {
                cm.flush();
            } catch (Exception ignored) {
            }
        }
    }

    static String portalBaseCookieUrl(@NonNull Context context) {
        String b = context.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
        return b + "/";
    }
}
