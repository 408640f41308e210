package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class CombinedEvent extends BaseEvent {

    private final int count;
    private final Set<Long> ids;
    private final List<TestRecord> events;

    private static final String key = "";

    public static EventBuilder<?> create() {
            return new CombinedEventBuilder(EventType.COMBINED);
    }

    protected CombinedEvent(final EventBuilder<?> builder) {
        super(builder);
        count = builder.count;
        ids = Collections.unmodifiableSet(new HashSet<Long>(builder.ids));
        events = new ArrayList<TestRecord>(builder.events);
    }

    @Override
    protected void writeFields(final JSONObject jo) {
        jo.put("", count);
        jo.put("", new JSONArray(ids));

        final JSONArray testEvents = new JSONArray();
        for(final TestRecord testRecord : events) {
            if(-1 != testRecord.getPrimaryId() && -1 != testRecord.getSecondaryId()) {
                testEvents.put(testRecord.toJson());
            }
        }
        if(0 < testEvents.length()) {
            jo.put(key, testEvents);
        }
    }
}
