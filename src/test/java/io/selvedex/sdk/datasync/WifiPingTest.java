/*
 * Checks the UDP ping the SDK sends over Wi-Fi. The config names the stub's UDP address and a
 * one-second period, the test feeds network events to the callback the SDK registered, and it
 * counts the frames the stub receives. Frames flow after onAvailable, stop after onLost, and do
 * not resume after gdprForgetMe even when a network becomes available again.
 */
package io.selvedex.sdk.datasync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** On a Wi-Fi network the ping frame reaches the ip:port the config names, repeats, and stops when the network is lost or the user is forgotten. */
@RunWith(RobolectricTestRunner.class)
public class WifiPingTest {
    @Test
    public void pingReachesTheConfiguredAddress() throws Exception {
        try (StubServer stub = new StubServer()) {
            Application app = RuntimeEnvironment.getApplication();
            // Granted first so the SDK may register the network callback the test drives.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            AdvertisingIdClient.setAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false);
            // sk_ip_port is the address digits followed by the UDP port zero-padded to five
            // digits, so port 4321 is sent as 04321.
            stub.call("POST", "/_fail?path=config.json&status=200", "{\"sk_ip_port\":\"127000000001" + String.format("%05d", stub.udpPort)
                    + "\",\"sk_ping_version\":1,\"sk_ping_period_second\":1}");
            stub.startSdk(app, "pingappkey000000000001", "pingsecret000000000002");
            StubServer.resume();
            stub.await("/config/", got -> got.size() >= 1);
            CoreWrapper.onPause();
            Thread.sleep(300);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The sleep after onPause lets registration finish; exactly one callback is expected,
            // the one the test then drives.
            assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
            ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
            Network wifi = ShadowNetwork.newInstance(1);
            callback.onAvailable(wifi);
            // With a one-second period, the second frame follows the first by about a second.
            List<JSONObject> frames = stub.await("udp", got -> got.size() >= 2);
            assertEquals(2, frames.size());
            String decoded = frames.get(0).getJSONObject("body").toString();
            assertTrue(decoded, decoded.contains("38400000-8cf0-11bd-b23e-10b96e40000d") && decoded.contains("ccode"));
            callback.onLost(wifi);
            int sent = stub.received("udp").size();
            Thread.sleep(2000);
            // Two seconds is two periods, so an unchanged count shows the pings stopped with the
            // loss.
            assertEquals(sent, stub.received("udp").size());
            CoreWrapper.gdprForgetMe();
            stub.await("/opengdpr_requests", got -> got.size() >= 1);
            callback.onAvailable(wifi);
            Thread.sleep(1500);
            assertEquals(sent, stub.received("udp").size());
        }
    }
}
