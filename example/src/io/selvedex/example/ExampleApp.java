/*
 * Runs the SDK setup once per process, before any activity starts: startController first, then
 * setDevState and initialize with the two keys, and last setTimeInterval with 2000.
 */
package io.selvedex.example;

import android.app.Application;

import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * The example app's Application: starts the SDK, points it at the server its manifest names, and
 * initializes it with the app's keys; events go up every two seconds.
 */
public class ExampleApp extends Application {
    static final String APP_KEY = "exampleappkey000000001";
    static final String SECRET_KEY = "examplesecretkey000002";

    @Override
    public void onCreate() {
        super.onCreate();
        CoreWrapper.startController(this);
        CoreWrapper.setDevState(this);
        CoreWrapper.initialize(this, APP_KEY, SECRET_KEY);
        CoreWrapper.setTimeInterval(2000);
    }
}
