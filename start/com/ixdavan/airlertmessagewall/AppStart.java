/*
 * Robolectric run that plays a device launch. It starts PortalStub on port 18765, gives the app a
 * connected network with validated internet, and then follows the launcher intent through at most
 * three activities. Each activity is built with setup() and given 1.5 s of looper time to lay out
 * before its decor view is drawn to a PNG. It then gets 7 s more, so that a timed hand-over such
 * as the splash's 6 s delay fires, and the intent it started becomes the next screen. The portal
 * is stopped in finally, which frees the port for the next run.
 */
package com.ixdavan.airlertmessagewall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import portalstub.PortalStub;

/**
 * The start command (see README): Robolectric plays the Android host. With the portal stand-in
 * running, it launches the manifest's launcher activity, lets each screen hand over to the next,
 * prints each screen reached and writes a screenshot of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launch() throws Exception {
        PortalStub portal = PortalStub.start(18765);
        try {
            // The host's network: connected, with validated internet.
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            // VALIDATED marks the internet connection as verified, in addition to the INTERNET
            // capability itself.
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // The capabilities are set on the active network, the one the app sees when it asks.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // Three screens cap the walk even if activities keep handing over. A screen that
            // starts nothing ends the walk early.
            for (int screen = 1; next != null && screen <= 3; screen++) {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity a = Robolectric.buildActivity(cls, next).setup().get();
                ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
                File png = screenshot(a, screen + "-" + cls.getSimpleName());
                System.out.println("Screen " + screen + ": " + cls.getSimpleName() + " -> " + png);
                // 7 s is past the splash's 6 s delay, so its start is already recorded when it is
                // read below.
                ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
                // This is null when the screen started nothing, which ends the loop.
                next = shadowOf(a).getNextStartedActivity();
            }
        } finally {
            portal.stop();
        }
    }

    private static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Drawing into it gives real pixels only
        // because the class runs in NATIVE graphics mode.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and mkdirs creates the folder on first
        // use.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
