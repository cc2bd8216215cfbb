/*
 * Robolectric's setup() takes MainActivity through onCreate, which starts the portal server, and
 * destroy() runs onDestroy, which stops it, so the portal lives exactly as long as the read on
 * standard input blocks.
 */
package net.dx.captiveportal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host of the start command (README), not a test: runs MainActivity in Robolectric, the app's host here,
 * with the app's log on the console, until Enter is pressed or standard input ends; then destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalHost {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output, and so the app's Log class, to standard output.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Portal on port 8191; press Enter to stop.");
        System.in.read();
        activity.destroy();
    }
}
