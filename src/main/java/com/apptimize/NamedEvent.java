package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class NamedEvent extends BaseEvent {
    private final String name2;

    protected NamedEvent(final NamedRequestBuilder<?> builder) {
        super(builder);
        name2 = NamedRequestBuilder.name2Of(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        jo.putOpt("name2", name2);
    }
}
