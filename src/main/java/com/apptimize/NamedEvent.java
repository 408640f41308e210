/*
 * Writes the name taken from the builder into the event's JSON under "name2".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class NamedEvent extends BaseEvent {
    private final String name;

    protected NamedEvent(final NamedRequestBuilder<?> builder) {
        super(builder);
        name = NamedRequestBuilder.nameOf(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        // putOpt leaves the key out when name is null.
        jo.putOpt("name2", name);
    }
}
