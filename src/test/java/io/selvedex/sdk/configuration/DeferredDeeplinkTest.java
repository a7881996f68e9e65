/*
 * Checks delivery of a deferred deeplink at first open. StubServer is told to hold a link for one
 * advertising id, and the SDK starts with that id set. The test waits for the /deeplink call and
 * checks that the registered observer gets the decoded link once.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** At the first open with an ad id, the deeplink the server holds for the device reaches the observers. */
@RunWith(RobolectricTestRunner.class)
public class DeferredDeeplinkTest {
    @Test
    public void firstOpenDeliversTheDeferredDeeplink() throws Exception {
        try (StubServer stub = new StubServer()) {
            Context context = RuntimeEnvironment.getApplication();
            AdvertisingIdClient.setAdvertisingId("3f1c2a9e-ad00-4b7e-9d3c-000000000006", false);
            // The stub's url parameter is percent-escaped (%3D), and the observer must receive the
            // decoded "item=7".
            stub.call("POST", "/_deeplink?device_id=3f1c2a9e-ad00-4b7e-9d3c-000000000006&url=myapp://promo?item%3D7");
            List<Object> got = new ArrayList<>();
            // Registered before start, since the deferred link is fetched during the first open.
            CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(got::add);

            stub.startSdk(context, "deferredappkey00000001", "deferredsecret00000002");
            StubServer.resume();

            // Waits on the /deeplink request until the observer has been called.
            stub.await("/deeplink", r -> !got.isEmpty());
            assertEquals(List.of("myapp://promo?item=7"), got);
        }
    }
}
