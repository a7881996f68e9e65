/*
 * Combines queued events with one session block into a single EventBatch. buildBatch turns each
 * non-null event from the EventPackage into JSON and adds it to an array in iteration order. It
 * then serializes the session data as the batch's device info.
 */
package io.selvedex.sdk.event.builder;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.payload.EventBatch;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.domain.payload.JsonSerializable;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatchBuilder {
    private JsonSerializable sessionData;
    private EventPackage eventList;

    public EventBatchBuilder(JsonSerializable sessionData, EventPackage eventList) {
        this.sessionData = sessionData;
        this.eventList = eventList;
    }
    
    public final JsonSerializable buildBatch() {
        JSONArray eventsPayload = new JSONArray();
        Iterator eventsIterator = eventList.events.iterator();
        while (true) {
            if (!eventsIterator.hasNext()) {
                break;
            } else {
                EventPayload _event = (EventPayload) eventsIterator.next();
                // Null entries are dropped. An event whose toJson throws is logged and left out,
                // while the other events are kept.
                if (_event != null) {
                    try {
                        eventsPayload.put(_event.toJson());
                    } catch (JSONException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }
            }
        }
        // Stays null if session serialization fails, and the batch is then built without device
        // info.
        JSONObject deviceInfo = null;
        try {
            deviceInfo = sessionData.toJson();
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new EventBatch(deviceInfo, eventsPayload);
    }
}
