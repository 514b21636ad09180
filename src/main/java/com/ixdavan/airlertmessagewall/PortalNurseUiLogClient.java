/*
 * Tells the portal that a saved hub message was viewed, as a JSON POST to the nurse-call UI log
 * endpoint, and queues the report in OfflinePendingHubAckStore when it cannot be delivered.
 * postOrQueue makes one attempt on a new thread, queues the ack on no connectivity or on failure,
 * and can show a toast with the result. flushPendingAcks later replays the queue on the calling
 * thread, guarded so only one flush runs at a time. Both paths go through postSync. It needs a
 * positive hub id and an existing portal cookie in the WebView. It counts delivery only when the
 * server reports success with a non-empty data_ids array.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST {@code pagination/nurse_call_ui_log.php} as {@code action=mobile_saved_ack}
 * (client_ua={@value #UA_TOKEN}). Native OkHttp; response cookies are merged back into the WebView.
 */
public final class PortalNurseUiLogClient {

    @NonNull
    private static final String UA_TOKEN = "AirlertAndroidShell/1";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set while a flush runs, so a second concurrent flush does not replay the same rows twice.
     */
    private static final AtomicBoolean FLUSH_RUNNING = new AtomicBoolean(false);

    private PortalNurseUiLogClient() {}

    @AnyThread
    public static void postOrQueue(
            @NonNull final Context ctx,
            final int hubId,
            @NonNull final String stableId,
            @NonNull final String hubDisplay,
            @NonNull final String origMsg,
            @NonNull final String origWhen,
            final long origDataId,
            @Nullable final String mobileResponderLine1,
            final boolean showUserToast) {
        // Only the application context is captured by the thread, so a calling Activity is not
        // kept alive.
        Context app = ctx.getApplicationContext();
        // Each call starts its own named thread, so two acks posted close together have no
        // guaranteed order.
        new Thread(
                        () -> {
                            boolean delivered;
                            // Without connectivity no request is attempted and the ack goes
                            // straight into the queue.
                            if (!NetworkConnectivityHelper.hasInternet(app)) {
                                OfflinePendingHubAckStore.enqueue(
                                        app,
                                        hubId,
                                        stableId,
                                        hubDisplay,
                                        origMsg,
                                        origWhen,
                                        origDataId);
                                delivered = false;
                            } else if (postSync(
                                    app,
                                    hubId,
                                    hubDisplay,
                                    origMsg,
                                    origWhen,
                                    origDataId,
                                    mobileResponderLine1)) {
                                delivered = true;
                            } else {
                                // Any false result from postSync queues the ack: a missing cookie,
                                // a non-positive hub id, an HTTP error, success false, or an empty
                                // data_ids.
                                OfflinePendingHubAckStore.enqueue(
                                        app,
                                        hubId,
                                        stableId,
                                        hubDisplay,
                                        origMsg,
                                        origWhen,
                                        origDataId);
                                delivered = false;
                            }
                            if (showUserToast) {
                                // Copied into an effectively final local so the main-thread lambda
                                // can read it.
                                final boolean ok = delivered;
                                // Toasts must be shown on the main looper, so the message is
                                // posted there from the worker thread.
                                new Handler(Looper.getMainLooper())
                                        .post(() -> {
                                            String txt =
                                                    ok
                                                            ? app.getString(R.string.hub_ack_toast_sent)
                                                            : app.getString(R.string.hub_ack_toast_queued);
                                            // The queued message stays on screen longer than the
                                            // sent one.
                                            Toast.makeText(app, txt, ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                                        });
                            }
                        },
                        "airlert-hub-ack")
                .start();
    }

    /**
     * Replay rows in {@link OfflinePendingHubAckStore} once connectivity returns.
     * Posts synchronously on the calling thread; rows that still fail are saved back.
     */
    public static void flushPendingAcks(@NonNull final Context ctx) {
        // compareAndSet lets exactly one caller enter; a caller that loses returns at once without
        // waiting for the running flush.
        if (!FLUSH_RUNNING.compareAndSet(false, true)) {
            return;
        }
        try {
            // When offline, the queue is left untouched for a later flush.
            if (!NetworkConnectivityHelper.hasInternet(ctx)) {
                return;
            }
            List<OfflinePendingHubAckStore.PendingHubAck> rows = OfflinePendingHubAckStore.loadAll(ctx);
            if (rows.isEmpty()) {
                return;
            }
            // The phone number is read once and sent with every replayed row, because queued rows
            // do not store one.
            String line1 = DeviceMsisdnHelper.getLine1IfPermitted(ctx);
            JSONArray keep = new JSONArray();
            for (OfflinePendingHubAckStore.PendingHubAck row : rows) {
                boolean ok = postSync(
                        ctx,
                        row.hubId,
                        row.hubDisplay,
                        row.origMsg,
                        row.origWhen,
                        row.origDataId,
                        line1);
                // Failed rows are rebuilt as JSON with the store's field names; a row whose JSON
                // cannot be built is dropped.
                if (!ok) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("stable_id", row.stableId);
                        o.put("hub_id", row.hubId);
                        o.put("hub_display", row.hubDisplay);
                        o.put("orig_msg", row.origMsg);
                        o.put("orig_when", row.origWhen);
                        // A non-positive data id is written as "", matching postSync, which omits
                        // it in that case.
                        o.put("orig_data_id", row.origDataId > 0 ? String.valueOf(row.origDataId) : "");
                        keep.put(o);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Replaces the replayed rows with those that still failed; an ack queued while they
            // were posted stays queued.
            OfflinePendingHubAckStore.saveAfterReplay(ctx, keep, rows);
        } finally {
            // Cleared in finally so an early return or an exception does not block every later
            // flush.
            FLUSH_RUNNING.set(false);
        }
    }

    private static boolean postSync(
            @NonNull Context ctx,
            int hubId,
            @NonNull String hubDisplay,
            @NonNull String origMsg,
            @NonNull String origWhen,
            long origDataId,
            @Nullable String mobileResponderLine1) {
        // A non-positive hub id fails at once, without a network call.
        if (hubId <= 0) {
            return false;
        }
        String base = ctx.getString(R.string.portal_base_url).trim().replaceAll("/+$", "");
        String cookies = CookieManager.getInstance().getCookie(base);
        // With no portal cookie there is no session to post under, so this is reported as a
        // failure and the caller queues the ack.
        if (cookies == null || cookies.isEmpty()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("hub_id", hubId);
            root.put("source", "AIRlert Android saved messages");
            root.put("action", "mobile_saved_ack");
            JSONObject ctxBlk = new JSONObject();
            ctxBlk.put("ack_kind", "saved_message_viewed");
            // Fields are capped with truncate, e.g. a 500-character message is sent as its first
            // 380 characters plus "…".
            ctxBlk.put("orig_hub", truncate(hubDisplay, 100));
            ctxBlk.put("orig_msg", truncate(origMsg, 380));
            ctxBlk.put("orig_when", truncate(origWhen, 100));
            // A missing number is sent as "", as DeviceMsisdnHelper reports it.
            ctxBlk.put("mobile_responder",
                    truncate(mobileResponderLine1 != null ? mobileResponderLine1 : "", 40));
            // The data id is sent as a string and only when positive.
            if (origDataId > 0) {
                ctxBlk.put("orig_data_id", String.valueOf(origDataId));
            }
            root.put("context", ctxBlk);
            root.put("client_ua", UA_TOKEN);

            byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
            Request req =
                    new Request.Builder()
                            .url(base + "/pagination/nurse_call_ui_log.php")
                            .header("Cookie", cookies)
                            .header("Accept", "application/json")
                            .post(RequestBody.create(payload, JSON))
                            .build();
            try (Response resp = PortalHttp.CLIENT.newCall(req).execute()) {
                // Cookies are merged before the status is checked, so a session cookie set on an
                // error reply is still kept.
                PortalHttp.mergeSetCookieIntoWebView(ctx, resp);
                if (!resp.isSuccessful() || resp.body() == null) {
                    return false;
                }
                // A body that is not a JSON object throws here and ends as false in the catch
                // below.
                JSONObject js = new JSONObject(resp.body().string());
                if (!js.optBoolean("success", false)) {
                    return false;
                }
                JSONArray ids = js.optJSONArray("data_ids");
                // Delivery counts only when data_ids is present and non-empty, even if success is
                // true.
                return ids != null && ids.length() > 0;
            }
        } catch (Exception e) {
            // Timeouts, I/O errors and JSON errors all become false, so the caller queues the ack.
            return false;
        }
    }

    /**
     * Lengths count UTF-16 units, and a cut string ends with one added "…", giving maxLen + 1
     * characters.
     */
    private static String truncate(String raw, int maxLen) {
        if (raw.length() <= maxLen) {
            return raw;
        }
        return raw.substring(0, maxLen) + "…";
    }
}
