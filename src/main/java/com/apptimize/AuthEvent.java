/*
 * A history event for an authentication request. It takes the token, auth type and header map from
 * its builder and adds them to the JSON that the base event writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class AuthEvent extends BaseEvent {
    private final String token;
    private final EventType authType;
    private final java.util.Map headers;

    protected AuthEvent(final AuthRequestBuilder<?> builder) {
        super(builder);
        token = AuthRequestBuilder.tokenOf(builder);
        authType = AuthRequestBuilder.authTypeOf(builder);
        headers = AuthRequestBuilder.headersOf(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        // putOpt leaves the key out when the token is null; authType and headers are likewise
        // written only when set.
        jo.putOpt("token", token);
        if (authType != null) {
            jo.put("authType", authType.getKey());
        }
        if (headers != null) {
            jo.put("headers", new JSONObject(headers));
        }
    }
}
