/*
 * Starts one background portal keepalive ping for each screen-on or user-present broadcast.
 */
package com.ixdavan.airlertmessagewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by {@link AirlertApplication}: screen on and user present ping the portal session
 * once off the main thread; screen off does nothing.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            Context app = context.getApplicationContext();
            // pingOnce blocks on the network, which is not allowed on the main thread where
            // onReceive runs, so each matching broadcast gets its own named thread. Screen on
            // followed by unlock can therefore produce two pings.
            new Thread(() -> SessionKeepalive.pingOnce(app), "airlert-screen-ping").start();
        }
    }
}
