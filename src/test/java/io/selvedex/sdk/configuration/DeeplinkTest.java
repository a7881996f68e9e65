/*
 * Checks deeplink handling through CoreWrapper against StubServer. Links come in by intent, by
 * activity and as null. Only a fresh, unused ad key yields a deeplink_open event and an observer
 * call. The SDK's own tracking parameters are removed from the app's intents and URIs.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deeplinks handed over by the app become deeplink_open; reused and stale ad keys do not. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {
    @Test
    public void deeplinksOpenOnceAndStaleOrReusedKeysAreRejected() throws Exception {
        try (StubServer stub = new StubServer()) {
            Context context = RuntimeEnvironment.getApplication();
            List<Object> links = new ArrayList<>();
            // The observer is added before start, so every accepted link is recorded, in the order
            // it is posted.
            CoreWrapper.addObserverToDeeplinkPostingObservable(links::add);
            stub.startSdk(context, "deeplinkappkey00000001", "deeplinksecret00000002");
            StubServer.resume();
            // Waits until an /events post has arrived and the first-open flag reads false, so the
            // links below are not handled during the first open.
            stub.await("/events", r -> !CoreWrapper.isFirstOpenTriggered());

            long now = System.currentTimeMillis();
            Intent fresh = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item?id=5&abx_tid=" + now + ":c1"));
            CoreWrapper.deeplinkWithIntent(fresh);
            // Same key as the fresh link, so it must be rejected as reused.
            CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item?abx_tid=" + now + ":c1")));
            // 8 × 86_400_000 ms puts this key eight days back, so it must be rejected as stale.
            CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item?abx_tid=" + (now - 8 * 86_400_000L) + ":c2")));
            Activity activity = Robolectric.buildActivity(Activity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://cart?abx_tid=" + now + ":c3"))).setup().get();
            CoreWrapper.deeplink(activity);
            // A null activity must be ignored and must not throw.
            CoreWrapper.deeplink(null);

            // The executor handles the calls in order: once the last link is in, the two rejected ones were seen.
            List<JSONObject> posts = stub.await("/events", r -> adKeys(r).size() >= 2 && links.size() >= 2);
            assertEquals(List.of("string:" + now + ":c1", "string:" + now + ":c3"), adKeys(posts));
            assertEquals(List.of("myapp://item?id=5&abx_tid=" + now + ":c1", "myapp://cart?abx_tid=" + now + ":c3"), links);
            // The app is left with its own link: the SDK's tracking parameter is taken off.
            assertEquals("myapp://item?id=5", fresh.getDataString());
            // The activity's link has only the tracking parameter, and its intent is left with no
            // data at all.
            assertNull(activity.getIntent().getData());
            assertEquals(Uri.parse("myapp://item?id=5"),
                    CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse("myapp://item?id=5&abx_tid=" + now + ":c1")));

            // Both tracking parameters come off, whatever their order and the characters of their values.
            String tracked = "myapp://item?abx_tid=" + now + ":c4&abx_tracker_id=t(1%235";
            assertEquals(Uri.parse("myapp://item"), CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse(tracked)));
            Intent trackedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tracked));
            CoreWrapper.deeplinkWithIntent(trackedIntent);
            // Waits for the queued work to finish so that the intent has been rewritten before it
            // is read.
            StubServer.drain();
            assertEquals("myapp://item", trackedIntent.getDataString());
        }
    }

    /**
     * Collects the abx:deeplink_adkey of every deeplink_open event in the posts, in order, so the
     * test can match accepted keys exactly.
     */
    private static List<String> adKeys(List<JSONObject> posts) {
        List<String> keys = new ArrayList<>();
        for (JSONObject open : StubServer.events(posts, "deeplink_open")) {
            keys.add(open.optJSONObject("param").optString("abx:deeplink_adkey"));
        }
        return keys;
    }
}
