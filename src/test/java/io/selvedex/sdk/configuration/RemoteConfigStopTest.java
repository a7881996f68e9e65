/*
 * Checks that a remote config with both stop flags disables the SDK. StubServer answers the config
 * request with a body setting pause and all-stop to 1. The test waits for the config fetch, then
 * checks the flags, the disabled context, that no event was sent and the network callback count.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import io.selvedex.sdk.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A config with pause and all-stop set to 1 disables the SDK; nothing is sent after. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigStopTest {
    @Test
    public void pauseAndAllStopDisableTheSdk() throws Exception {
        try (StubServer stub = new StubServer()) {
            Context context = RuntimeEnvironment.getApplication();
            // The third argument is the body the stub returns with status 200 for config.json.
            stub.call("POST", "/_fail?path=config.json&status=200", "{\"selvedex_pause\":1,\"selvedex_all_stop\":1}");
            stub.startSdk(context, "stopappkey000000000001", "stopsecret000000000002");
            StubServer.resume();
            // The config is fetched during start, so waiting on it orders the checks after the
            // flags are applied.
            stub.await("/config/", got -> got.size() >= 1);
            CoreWrapper.setTimeInterval(300);
            CoreWrapper.event("after_stop");
            // A 1.5 s wait, past the 300 ms timer, gives "after_stop" time to be sent if the stop
            // did not hold.
            Thread.sleep(1500);
            assertTrue(CoreWrapper.isSelvedexPause());
            assertTrue(CoreWrapper.isSelvedexAllStop());
            assertFalse(stub.eventNames().contains("after_stop"));
            assertTrue(SdkController.getInstance().sdkContext instanceof DisabledContext);
            // The pause starts the Wi-Fi monitoring (which skips sending while paused).
            assertEquals(1, shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
        }
    }
}
