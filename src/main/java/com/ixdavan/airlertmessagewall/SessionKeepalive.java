/*
 * Sends a single GET to the portal start page carrying the WebView's cookies, then hands the
 * response to PortalHttp so that returned cookies reach the WebView's store. It runs only when a
 * network is available and a cookie already exists for the portal.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import okhttp3.Request;
import okhttp3.Response;

/** Keeps the portal session open: one GET of the start page with the WebView's cookies. */
final class SessionKeepalive {

    private SessionKeepalive() {}

    /** Blocking; does nothing offline or without a session cookie. Never throws. */
    @WorkerThread
    static void pingOnce(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!NetworkConnectivityHelper.hasInternet(app)) {
            return;
        }
        // Trailing slashes are stripped so the start path is appended to a bare base; the same
        // base is used for the cookie lookup.
        String base = app.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
        String cookies = CookieManager.getInstance().getCookie(base);
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        try {
            // Any failure from building or running the request is caught below and dropped.
            Request req =
                    new Request.Builder()
                            .url(base + app.getString(R.string.webview_start_path))
                            .header("Cookie", cookies)
                            .get()
                            .build();
            // try-with-resources closes the response; the status code is not checked.
            try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
                PortalHttp.mergeSetCookieIntoWebView(app, resp);
            }
        } catch (Exception ignored) {
        }
    }
}
