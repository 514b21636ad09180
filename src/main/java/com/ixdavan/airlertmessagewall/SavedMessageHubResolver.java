/*
 * Maps a saved-list row to the hub that its acknowledgement is posted to, together with a display
 * name.
 */
package com.ixdavan.airlertmessagewall;

import android.content.Context;

/**
 * Hub an acknowledgement is posted to: a feed or pasted row goes to its own hub; inbox SMS and
 * call rows ("sms:") resolve to hub 0, which is never posted.
 */
public final class SavedMessageHubResolver {

    private SavedMessageHubResolver() {}

    static final class Resolved {
        final int hubId;
        final String hubDisplay;

        Resolved(int hubId, String hubDisplay) {
            this.hubId = hubId;
            this.hubDisplay = hubDisplay;
        }
    }

    static Resolved resolve(Context c, OfflineMessagesActivity.OfflineRow row) {
        // A null hub name becomes "", so hubDisplay is never null.
        String hub = row.hub != null ? row.hub : "";
        // Example: a stableId starting with "sms:" gives hub 0 whatever row.hubId holds; any other
        // row keeps its own row.hubId.
        if (row.stableId.startsWith("sms:")) {
            return new Resolved(0, hub);
        }
        return new Resolved(row.hubId, hub);
    }
}
