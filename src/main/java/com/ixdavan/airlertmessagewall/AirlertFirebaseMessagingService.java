/*
 * Handles Firebase Cloud Messaging callbacks. When the token rotates, the new token is passed to
 * the portal client. Each incoming message is reduced to a title, a body, a tier and a data id,
 * which go to ChimeNotifier. A notification block is preferred over the data payload when one is
 * present.
 */
package com.ixdavan.airlertmessagewall;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AirlertFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Register the rotated token with the portal so the backend can
        // still address this device.
        PortalFcmClient.registerTokenBlocking(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // The "chime_tier" key wins, and "tier" is read only when "chime_tier" is absent or empty,
        // so tier can still be null when neither key is sent.
        String tier = message.getData().get("chime_tier");
        if (tier == null || tier.isEmpty()) {
            tier = message.getData().get("tier");
        }
        // Downstream code never sees a null data id: a missing key becomes "" and a present value
        // is trimmed.
        String dataId = message.getData().get("data_id");
        if (dataId == null) {
            dataId = "";
        } else {
            dataId = dataId.trim();
        }
        if (notification != null) {
            ChimeNotifier.showChimeForDataId(
                    getApplicationContext(),
                    notification.getTitle() != null ? notification.getTitle() : getString(R.string.notify_feed_title),
                    notification.getBody() != null ? notification.getBody() : "",
                    tier,
                    dataId);
            return;
        }
        // Only an absent key falls back to the feed title string, so a present but empty "title"
        // yields an empty title.
        String title = message.getData().containsKey("title")
                ? message.getData().get("title")
                : getString(R.string.notify_feed_title);
        String body = message.getData().containsKey("body")
                ? message.getData().get("body")
                : "";
        ChimeNotifier.showChimeForDataId(
                getApplicationContext(), title, body, tier, dataId);
    }
}
