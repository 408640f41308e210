package com.apptimize;

import org.json.JSONObject;

class EmptyEvent extends BaseEvent {

    public static OtherBuilder<?> create() {
        return new EmptyEventBuilder(EventType.EMPTY);
    }

    protected EmptyEvent(final OtherBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) {
        // nothing
    }

}
