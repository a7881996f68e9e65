/*
 * Runs the stub back end as a child Java process for Robolectric tests and drives it over HTTP.
 * The constructor learns the ports from the stub's first line of output, and pointAppAtMe and
 * startSdk aim the SDK at it. call, received and await use the stub's control paths to set
 * failures and read back what the SDK sent, and events and eventNames unpack event batches from
 * those records. close must run to end the process.
 */
package io.selvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stub back end (stubs/backend) run for a test, and the app setting that points the SDK at it.
 */
public final class StubServer implements AutoCloseable {
    private final Process process;
    /**
     * HTTP port taken from the stub's first line; every URL in this class is built on it.
     */
    public final int port;
    public final int udpPort;

    public StubServer() throws Exception {
        // The java launcher runs the stub's source file directly, and stderr is merged into stdout
        // so that one reader sees everything.
        process = new ProcessBuilder("java", "stubs/backend/StubBackend.java", "0", "stubs/backend/data", "0")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the stub prints its first line; if the stub exits first, this is null and
        // the constructor fails.
        String first = output.readLine();
        // The rest is read away, so that the stub never blocks on a full pipe.
        Thread drainOutput = new Thread(() -> output.lines().forEach(line -> { }));
        drainOutput.setDaemon(true);
        drainOutput.start();
        // Splitting on spaces and "=" puts the ports at tokens 2 and 4. For example, a line "x
        // http=8123 udp=9001" gives 8123 and 9001.
        String[] parts = first.split("[ =]");
        port = Integer.parseInt(parts[2]);
        udpPort = Integer.parseInt(parts[4]);
    }

    /** Writes the app's meta-data that CoreWrapper.setDevState reads. */
    public void pointAppAtMe(Context context) {
        Bundle metaData = new Bundle();
        metaData.putString(EnvironmentUtils.DEV_SERVER_KEY, "http://127.0.0.1:" + port);
        // Robolectric's package manager shadow exposes the installed package, so its meta-data can
        // be replaced before CoreWrapper.setDevState reads it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Starts the SDK as an app does: controller, the app's server setting, then the keys. */
    public void startSdk(Context context, String appKey, String secretKey) {
        pointAppAtMe(context);
        CoreWrapper.startController(context);
        // Reads the meta-data written by pointAppAtMe just above, so it must come after that call.
        CoreWrapper.setDevState(context);
        CoreWrapper.initialize(context, appKey, secretKey);
    }

    /** Opens an activity and reports its resume, as an app's activity does. */
    public static Activity resume() {
        // setup takes the activity through create, start and resume under Robolectric before the
        // SDK is told of the resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreWrapper.onResume(activity);
        return activity;
    }

    /** Waits until the controller has run everything dispatched so far. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The controller runs its tasks in order, so when this countdown runs, every earlier task
        // has finished.
        CoreWrapper.runInBackGroundInOrder(done::countDown);
        // Ten seconds without the countdown fails the test instead of letting it hang.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the controller did not run the queued calls");
        }
    }

    public String call(String method, String pathAndQuery) throws Exception {
        return call(method, pathAndQuery, null);
    }

    /** As call, with a request body (e.g. the answer body for /_fail). */
    public String call(String method, String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder text = new StringBuilder();
        // getInputStream throws for an error status, so a refused control call fails the test
        // here.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Every line, the last one included, ends with "\n", which received splits on.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** Every request the stub recorded whose path contains the text. */
    public List<JSONObject> received(String path) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // The stub answers with one JSON record per line, and blank lines are skipped.
        for (String line : call("GET", "/_received?path=" + path).split("\n")) {
            if (!line.isEmpty()) {
                out.add(new JSONObject(line));
            }
        }
        return out;
    }

    /** Runs the main looper and waits until the stub has a matching request, or the time is up. */
    public List<JSONObject> await(String path, Predicate<List<JSONObject>> done) throws Exception {
        List<JSONObject> got = received(path);
        // Polls every 100 ms for up to 15 s, idling the main looper first so that work posted
        // there can send its requests.
        for (long end = System.currentTimeMillis() + 15000; !done.test(got) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            got = received(path);
        }
        // Returns the last list whether or not the predicate matched, so callers must still assert
        // on it.
        return got;
    }

    /** The names of the events the stub received, in order. */
    public List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Includes refused sends, since the stub records every request it gets, whatever its
        // answer.
        for (JSONObject event : events(received("/events"), null)) {
            names.add(event.optString("event_name"));
        }
        return names;
    }

    /** The events of that name (null: all) in the received batches, in order. */
    public static List<JSONObject> events(List<JSONObject> posts, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts) {
            // Each record's body must carry an evts array; events keep their batch order and their
            // order within each batch.
            JSONArray evts = post.optJSONObject("body").optJSONArray("evts");
            for (int i = 0; i < evts.length(); i++) {
                if (name == null || name.equals(evts.optJSONObject(i).optString("event_name"))) {
                    found.add(evts.optJSONObject(i));
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        // Ends the stub process; the drain thread is a daemon, so it does not keep the JVM alive.
        process.destroy();
    }
}
