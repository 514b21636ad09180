/*
 * Counts the app's activities that are between onStart and onStop, using lifecycle callbacks
 * registered on the Application. install must run before isInForeground can report anything but
 * false.
 */
package com.ixdavan.airlertmessagewall;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Whether any of the app's activities is started (visible). */
public final class AppProcessVisibility {

    /**
     * Going from screen A to screen B takes the count 1, 2, 1, because B starts before A stops.
     */
    private static int startedActivities;

    private AppProcessVisibility() {}

    public static void install(Application app) {
        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The floor at zero stops the count going negative on a stop with no counted
                // start, such as an activity started before install.
                if (startedActivities > 0) startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static boolean isInForeground() {
        return startedActivities > 0;
    }
}
