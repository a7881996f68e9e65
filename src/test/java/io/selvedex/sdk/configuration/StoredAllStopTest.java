/*
 * Writes an all-stop flag through a DataRegistry backed by the app's shared preferences, as a
 * previous run would leave it, then starts the SDK and checks that it comes up disabled and that
 * the stub received nothing. The registry must be saved before startSdk so the flag is already
 * stored when the SDK loads its settings.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.*;

import android.content.Context;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.component.DefaultLogger;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the next launch, an all-stop stored by an earlier config keeps the SDK disabled from the start. */
@RunWith(RobolectricTestRunner.class)
public class StoredAllStopTest {
    @Test
    public void aStoredAllStopSendsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataRegistry lastRun = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());
        lastRun.putUnit(new SettingValue(StorageKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L, 5, "test", true));
        lastRun.save();

        try (StubServer stub = new StubServer()) {
            stub.startSdk(context, "allstopappkey000000001", "allstopsecret000000002");
            StubServer.resume();
            CoreWrapper.setTimeInterval(300);
            CoreWrapper.event("after_stop");
            // The wait and the drain give the logged event time to be queued and sent if the SDK
            // were enabled, so an empty record afterwards means something.
            Thread.sleep(1500);
            StubServer.drain();
            assertTrue(CoreWrapper.isSelvedexAllStop());
            assertTrue(SdkController.getInstance().sdkContext instanceof DisabledContext);
            assertTrue(stub.received("/").isEmpty());
        }
    }
}
