/*
 * Builds an event from a request builder that carries a sample count, a set of event ids and a
 * list of test records, and writes them into a JSON object. The constructor copies the builder's
 * data, and writeFields writes the count and the ids, then only the records whose two ids are both
 * set.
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

class CombinedEvent extends BaseEvent {

    private final int count;
    private final Set<Long> ids;
    private final List<TestRecord> events;

    private static final String key = "";

    public static EventRequestBuilder<?> create() {
            return new ResultRequestBuilder(RequestConfig.COMBINED);
    }

    protected CombinedEvent(final EventRequestBuilder<?> builder) {
        super(builder);
        count = EventRequestBuilder.sampleCountOf(builder);
        ids = Collections.unmodifiableSet(new HashSet<Long>(EventRequestBuilder.eventIdsOf(builder)));
        events = new ArrayList<TestRecord>(EventRequestBuilder.eventListOf(builder));
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        jo.put("", count);
        jo.put("", new JSONArray(ids));

        final JSONArray testEvents = new JSONArray();
        for(final TestRecord testRecord : events) {
            // A record is skipped when either its primary or its secondary id is -1.
            if(-1 != testRecord.getPrimaryId() && -1 != testRecord.getSecondaryId()) {
                testEvents.put(testRecord.toJson());
            }
        }
        // The array goes in only when at least one record passed the filter, so an event with no
        // such record has no records key at all.
        if(0 < testEvents.length()) {
            jo.put(key, testEvents);
        }
    }
}
