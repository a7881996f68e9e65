/*
 * Forwards the activity's resume, pause and destroy callbacks to CoreWrapper, and on a purchase
 * saves a user property before sending a named event that carries the item and its price.
 */
package io.selvedex.example;

import android.app.Activity;

import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The example app's one screen: reports its lifecycle to the SDK, and on a purchase sends an
 * event with properties, a user property and the in-app trigger event.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // Both calls run on every resume, so a deeplink is checked when the activity comes back
        // from the background too, not only when it is first created.
        CoreWrapper.onResume(this);
        CoreWrapper.deeplink(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreWrapper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreWrapper.onDestroy(this);
    }

    /** What the app does when the user buys an item. */
    void onPurchase(String item, double price) throws JSONException {
        // Both JSONObject puts can throw JSONException, which onPurchase passes on to its caller.
        CoreWrapper.saveUserProperty(new JSONObject().put("level", 5));
        CoreWrapper.event("purchase_clicked", new JSONObject().put("item", item).put("price", price));
    }
}
