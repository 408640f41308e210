/*
 * Wraps a list of Assignment records that are read from and written to JSON as an array. Each
 * element is itself an array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RecordList {
    private List<Assignment> records;

    /**
     * Private, so instances come only from empty or fromJson, which both supply a fresh ArrayList.
     */
    private RecordList(List<Assignment> records) {
        this.records = records;
    }

    public static RecordList empty() {
        return new RecordList(new ArrayList<Assignment>());
    }

    public static RecordList fromJson(JSONArray json) throws JSONException {
        List<Assignment> records = new ArrayList<Assignment>();
        for(int i = 0; i != json.length(); i++) {
            // Each element must be a JSONArray, since a non-array element throws and aborts the
            // whole parse.
            JSONArray recordJSON = json.getJSONArray(i);
            records.add(Assignment.fromJson(recordJSON));
        }
        return new RecordList(records);
    }

    public JSONArray toJson() {
        JSONArray result = new JSONArray();
        for(Assignment record : records) {
            result.put(record.toJson());
        }
        return result;
    }

    public List<Assignment> getRecords() {
        // Returns the internal list itself, so changes made by callers show up in later toJson
        // output.
        return records;
    }
}
