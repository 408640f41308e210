/*
 * Takes a snapshot of a set of event ids and a list of test records from an experiment request
 * builder and writes them as JSON. writeFields first writes the ids through this class's own
 * writeIds override, then an array of the records whose two ids are both other than -1.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventSetSnapshot extends BaseEvent {

    private final Set<Long> eventIds;
    private final List<TestRecord> events;

    private static final String key = "";

    public static BaseExperimentRequestBuilder<?> create() {
        return new ExperimentRequestBuilder(RequestConfig.EVENT_SET_SNAPSHOT);
    }

    protected EventSetSnapshot(final BaseExperimentRequestBuilder<?> builder) {
        super(builder);
        // Both collections are copied from the builder, so later changes there do not reach this
        // event, and the id set is also read-only.
        eventIds = Collections.unmodifiableSet(new HashSet<Long>(builder.eventIds));
        events = new ArrayList<TestRecord>(builder.events);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        writeIds(jo);

        final JSONArray testEvents = new JSONArray();
        for(final TestRecord testRecord : events) {
            if(-1 != testRecord.getPrimaryId() && -1 != testRecord.getSecondaryId()) {
                testEvents.put(testRecord.toJson());
            }
        }
        // The records array is added only when at least one record passed the filter.
        if(0 < testEvents.length()) {
            jo.put(key, testEvents);
        }
    }

    @Override
    protected void writeIds(final JSONObject jo) throws JSONException {
        jo.put("", new JSONArray(eventIds));
    }
}
