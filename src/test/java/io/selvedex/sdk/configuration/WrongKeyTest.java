/*
 * Starts the SDK with a key shorter than the expected length and checks that it never initializes
 * and sends nothing, not even the triggered event.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A key of the wrong length disables the SDK, and nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class WrongKeyTest {
    @Test
    public void keyOfWrongLengthDisablesTheSdk() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "shortkey", "startsecret00000000002");
            StubServer.resume();
            CoreWrapper.event("purchase_clicked");
            // This wait is expected to end without a match, since the next checks require that the
            // stub received no request at all.
            stub.await("/events", got -> !got.isEmpty());
            assertFalse(CoreWrapper.isSdkInitialized());
            assertTrue(stub.received("/").isEmpty());
        }
    }
}
