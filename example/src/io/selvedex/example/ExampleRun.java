/*
 * Drives ExampleActivity through a whole visit under Robolectric, waiting three seconds after each
 * step so that queued main-looper work and the SDK's timers can run. The second visit builds a
 * fresh activity from a VIEW intent that carries a link with an abx_tid query value.
 */
package io.selvedex.example;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app on Robolectric (the Android stand-in here): the app starts, its activity
 * opens, the user buys an item, the app goes to the background, and it comes back through a deeplink.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        settle(3000);
        screen.get().onPurchase("coffee", 4.5);
        settle(3000);
        screen.pause().stop().destroy();
        settle(3000);
        // The user comes back through an ad's link: the activity opens with it and the SDK sends deeplink_open.
        Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("example://product/7?abx_tid=" + System.currentTimeMillis() + ":example-ad"))).setup();
        settle(3000);
    }

    /**
     * Loops until the wall clock passes now plus millis, running the main looper's due tasks and
     * then sleeping 100 ms; for example, settle(3000) makes about 30 passes, and the last sleep
     * can run up to 100 ms past the deadline.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
