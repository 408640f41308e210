/*
 * An event type with no fields of its own: create returns a config request builder, and
 * writeFields adds nothing.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyEvent extends BaseEvent {

    public static BaseConfigRequestBuilder<?> create() {
        return new ConfigRequestBuilder(RequestConfig.EMPTY);
    }

    protected EmptyEvent(final BaseConfigRequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) {
        // nothing
    }

}
