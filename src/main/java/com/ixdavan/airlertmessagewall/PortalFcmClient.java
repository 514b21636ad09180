/*
 * Sends the device's push-messaging token to the portal as a JSON POST, reusing whatever session
 * cookie the WebView holds for the portal. registerTokenAsync hands the work to one background
 * thread, so queued registrations run one at a time in submission order. registerTokenBlocking
 * makes the network call on the caller's thread. It returns nothing and reports the outcome only
 * through the log. The portal address comes from a string resource, with trailing slashes stripped
 * before the endpoint path is appended.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Registers FCM token server-side via mobile_save_fcm_token.php. */
public final class PortalFcmClient {

    private PortalFcmClient() {}

    private static final String TAG = "AirlertFcm";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * A single worker thread serves every async registration, so two tokens submitted back to back
     * are posted one after the other rather than concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void registerTokenAsync(@NonNull Context app, @NonNull String token) {
        // The application context is taken on the caller's side, so the queued task does not keep
        // an Activity alive.
        EXECUTOR.execute(() -> registerTokenBlocking(app.getApplicationContext(), token));
    }

    public static void registerTokenBlocking(@NonNull Context app, @NonNull String token) {
        String trimmed = token.trim();
        // Trimming first means a token made only of whitespace is skipped here too, without any
        // request.
        if (trimmed.isEmpty()) {
            Log.w(TAG, "registerTokenBlocking · skipped (token empty)");
            return;
        }
        Context ctx = app.getApplicationContext();
        String baseRaw = ctx.getString(R.string.portal_base_url).trim();
        String base = baseRaw.replaceAll("/+$", "");
        String url = base + "/pagination/mobile_save_fcm_token.php";
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(url);
        // If no cookie is scoped to the endpoint path, the lookup falls back to the portal base
        // URL.
        if (cookie == null || cookie.isEmpty()) {
            cookie = cm.getCookie(base);
        }
        boolean haveCookie = cookie != null && !cookie.isEmpty();
        // Only the token's length is logged, not the token itself.
        Log.i(
            TAG,
            "registerTokenBlocking · POST " + url
                + " token_len=" + trimmed.length()
                + " cookie_present=" + haveCookie
                + " vc=" + BuildConfig.VERSION_CODE + " vn=" + BuildConfig.VERSION_NAME
        );
        try {
            JSONObject json = new JSONObject();
            json.put("token", trimmed);
            // Model and OS release are joined with ";", e.g. "Pixel 7;14".
            json.put("device_id", Build.MODEL + ";" + Build.VERSION.RELEASE);
            json.put("version_name", BuildConfig.VERSION_NAME);
            json.put("version_code", BuildConfig.VERSION_CODE);
            json.put("package_name", "com.ixdavan.airlertmessagewall");
            json.put("device_model", Build.MODEL);
            json.put("os_version", Build.VERSION.RELEASE);
            Request.Builder b = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json.toString(), JSON));
            // Without a cookie the request still goes out; a 401 reply is then logged as a missing
            // portal session.
            if (haveCookie) {
                b.header("Cookie", cookie);
            }
            try (Response r = HTTP.newCall(b.build()).execute()) {
                int code = r.code();
                if (r.isSuccessful()) {
                    Log.i(TAG, "registerTokenBlocking · ok (HTTP " + code + ")");
                } else if (code == 401) {
                    Log.w(TAG, "registerTokenBlocking · 401 unauthorized (no portal session yet)");
                } else {
                    String body = r.body() != null ? r.body().string() : "";
                    // The log caps the error body at its first 240 characters.
                    Log.w(TAG, "registerTokenBlocking · HTTP " + code + " body=" + (body.length() > 240 ? body.substring(0, 240) : body));
                }
            }
        } catch (Exception e) {
            // JSON, network and body-read failures all end here: they are logged and not retried.
            Log.w(TAG, "registerTokenBlocking · exception: " + e.getMessage());
        }
    }
}
