/*
 * Answers whether the device is online and tracks how long it has been offline, using static
 * volatile fields shared by all callers. hasInternet accepts a validated internet network at once,
 * but an unvalidated one only for eight seconds from when it was first seen. Separately,
 * noteDisconnected records the start of an offline stretch, which formatDisconnectedDuration
 * renders as text.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

/** Shared check: active network with {@link NetworkCapabilities#NET_CAPABILITY_INTERNET}. */
public final class NetworkConnectivityHelper {

    /**
     * Start time of the unvalidated network currently being timed; its network hash is kept beside
     * it, and both are 0 when none is timed.
     */
    private static volatile long firstUnvalidatedInternetElapsedMs = 0;

    private static volatile int firstUnvalidatedInternetNetworkHash = 0;

    /** How long an internet-capable but not yet validated network still counts as online. */
    private static final long VALIDATION_GRACE_MS = 8_000L;

    private NetworkConnectivityHelper() {
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) {
            // Any loss of a usable network resets the timer, so the next unvalidated network gets
            // a fresh 8 s window.
            firstUnvalidatedInternetElapsedMs = 0;
            firstUnvalidatedInternetNetworkHash = 0;
            return false;
        }
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            firstUnvalidatedInternetElapsedMs = 0;
            firstUnvalidatedInternetNetworkHash = 0;
            return false;
        }
        if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            firstUnvalidatedInternetElapsedMs = 0;
            firstUnvalidatedInternetNetworkHash = 0;
            return true;
        }
        int hash = net.hashCode();
        long now = SystemClock.elapsedRealtime();
        // A different network restarts the window, while the same network keeps its start.
        // Example: first seen at 10000 ms, a check at 17999 ms is online and one at 18000 ms is
        // not.
        if (firstUnvalidatedInternetNetworkHash != hash) {
            firstUnvalidatedInternetNetworkHash = hash;
            firstUnvalidatedInternetElapsedMs = now;
        }
        long elapsed = now - firstUnvalidatedInternetElapsedMs;
        return elapsed >= 0 && elapsed < VALIDATION_GRACE_MS;
    }

    /** {@link SystemClock#elapsedRealtime} when the device went offline; 0 while not tracked as offline. */
    public static volatile long offlineSinceElapsedRealtimeMillis = 0;

    public static boolean isOfflineTracked() {
        return offlineSinceElapsedRealtimeMillis != 0;
    }

    static void noteDisconnected(boolean disconnected) {
        if (disconnected) {
            // Only the first disconnect of a stretch is stamped, so repeated calls do not move the
            // start.
            if (offlineSinceElapsedRealtimeMillis == 0) {
                offlineSinceElapsedRealtimeMillis = SystemClock.elapsedRealtime();
            }
        } else {
            offlineSinceElapsedRealtimeMillis = 0;
        }
    }

    public static String formatDisconnectedDuration(long nowElapsed) {
        long offlineSince = offlineSinceElapsedRealtimeMillis;
        if (offlineSince <= 0) return "";
        // Negative spans clamp to 0. Example: 3725 s gives totalMin 62 and "1h 2m"; 125 s gives "2
        // min 5 sec"; 59 s gives "59 sec".
        long sec = Math.max(0, (nowElapsed - offlineSince) / 1000);
        long totalMin = sec / 60;
        long remSec = sec % 60;
        long hr = totalMin / 60;
        long min = totalMin % 60;
        if (hr > 0) return hr + "h " + min + "m";
        if (min > 0) return min + " min " + remSec + " sec";
        return remSec + " sec";
    }
}
