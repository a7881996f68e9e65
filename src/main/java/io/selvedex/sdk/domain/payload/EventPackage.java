/*
 * Converts a batch of event payloads to and from a JSON object with one eventModels array, and
 * each entry goes through EventPayload's own toJson or fromJson. The uuid only identifies the
 * instance, and toJson never writes it.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds events in a raw Queue. toJson casts each element to EventPayload, so any other element
 * type throws ClassCastException.
 */
public final class EventPackage {

    public final Queue events;
    public final String uuid;

    /**
     * Each instance gets a fresh random uuid, so a queue rebuilt by fromJson never keeps an
     * earlier id.
     */
    public EventPackage(Queue events) {
        // The given queue is kept as it is, so later changes to it show up in toJson.
        this.events = events;
        this.uuid = UUID.randomUUID().toString();
    }

    public static EventPackage fromJson(JSONObject json) {
        // Parsed events keep their array order, because the queue is first-in first-out and is
        // filled from index 0 upward.
        Queue events = new ConcurrentLinkedQueue();
        JSONArray eventsJson;
        try {
            // A missing eventModels array is logged and treated as empty, giving an empty queue
            // rather than null.
            eventsJson = json.getJSONArray("eventModels");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            eventsJson = new JSONArray();
        }

        try {
            // One non-object entry aborts the whole parse and returns null, discarding events
            // already read.
            for (int i = 0; i < eventsJson.length(); i++) {
                JSONObject eventJson = eventsJson.getJSONObject(i);
                events.add(EventPayload.fromJson(eventJson));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return null;
        }
        return new EventPackage(events);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray eventsArray = new JSONArray();
        // Iterates the queue in its order, so eventModels lists events in the order they were
        // queued.
        for (Object eventPayload : this.events) {
            // Null entries are skipped rather than written as JSON null.
            if (eventPayload != null) {
                eventsArray.put(((EventPayload) eventPayload).toJson());
            }
        }
        // An empty queue still gives an eventModels key holding [].
        json.put("eventModels", eventsArray);
        return json;
    }
}
