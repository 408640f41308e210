/*
 * Wraps one JSON object describing a test change and turns each entry of its requests array into a
 * UrlRequest built from the entry's attribute string and optional value. Components are parsed
 * again from the kept JSON on every getComponents call. fromJson builds one instance per array
 * element, and requestsOf flattens the requests of a list in list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change that a test applies, with the resources it requests.
 */
public class ExperimentInfo {
    static final String REQUESTS_KEY = "requests";

    static final String COMPONENTS_KEY = "components";

    static final String ATTRIBUTE_KEY = "attribute";

    static final String VALUE_KEY = "value";

    public static boolean traceFlag;

    final JSONObject json;

    final List<Request> requests = new ArrayList<Request>();

    /**
     * A missing requests array leaves the list empty, but an entry without an attribute string
     * makes getString throw JSONException, and the whole construction fails.
     */
    ExperimentInfo(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray array = json.optJSONArray(REQUESTS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject request = array.getJSONObject(i);
                requests.add(new UrlRequest(request.getString(ATTRIBUTE_KEY), request.opt(VALUE_KEY)));
            }
        }
    }

    public static List<ExperimentInfo> fromJson(JSONArray array) throws JSONException {
        List<ExperimentInfo> result = new ArrayList<ExperimentInfo>();
        for (int i = 0; i < array.length(); i++) {
            result.add(new ExperimentInfo(array.getJSONObject(i)));
        }
        return result;
    }

    public List<PropertyMap> getComponents() throws JSONException {
        JSONArray array = json.optJSONArray(COMPONENTS_KEY);
        // When the key is absent, each call returns a new empty list.
        return array == null ? new ArrayList<PropertyMap>() : PropertyMap.fromJsonArray(array);
    }

    public JSONObject toJson() {
        // Returns the held object itself, so changes made by the caller show up in later
        // getComponents calls.
        return json;
    }

    static List<Request> requestsOf(List<ExperimentInfo> list) {
        List<Request> result = new ArrayList<Request>();
        for (ExperimentInfo info : list) {
            result.addAll(info.requests);
        }
        return result;
    }
}
