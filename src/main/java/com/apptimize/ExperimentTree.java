package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata in force with what came with it: its sequence number, where it came from, the variant ids the
 * user forced, the identity it was processed for and the URL hash and ETag of its download.
 */
public class ExperimentTree {
    private static final String SEQUENCE_KEY = "sequence";
    private static final String SOURCE_KEY = "source";
    private static final String CONFIG_KEY = "config";
    private static final String ENABLED_KEY = "enabled";
    private static final String IDENTITY_KEY = "identity";
    private static final String URL_HASH_KEY = "urlHash";
    private static final String ETAG_KEY = "etag";

    public static final class Header {
        private final int sequenceNumber;

        Header(int sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }
    }

    private final Header header;
    private final ExperimentConfig2 config;
    private final String source;
    private final Set<Long> enabledIds;
    private final String identity;
    final String urlHash;
    final String etag;

    ExperimentTree(int sequenceNumber, ExperimentConfig2 config, String source, Set<Long> enabledIds, String identity,
                   String urlHash, String etag) {
        this.header = new Header(sequenceNumber);
        this.config = config;
        this.source = source;
        this.enabledIds = new HashSet<Long>(enabledIds);
        this.identity = identity;
        this.urlHash = urlHash;
        this.etag = etag;
    }

    public Header getHeader() {
        return header;
    }

    public String getSource() {
        return source;
    }

    public ExperimentBase getConfig() {
        return config;
    }

    public Set<Long> getEnabledIds() {
        return new HashSet<Long>(enabledIds);
    }

    public Long getVersion() {
        return Long.valueOf(config.getWeight());
    }

    public ExperimentTree copyWith(Set<Long> enabledIds) {
        return new ExperimentTree(header.sequenceNumber, config, source, enabledIds, identity, urlHash, etag);
    }

    public ExperimentTree copyWith(String identity) {
        return new ExperimentTree(header.sequenceNumber, config, source, enabledIds, identity, urlHash, etag);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray enabled = new JSONArray();
        for (Long id : enabledIds) {
            enabled.put(id);
        }
        JSONObject json = new JSONObject();
        json.put(SEQUENCE_KEY, header.sequenceNumber);
        json.put(SOURCE_KEY, source);
        json.put(CONFIG_KEY, config.toJson());
        json.put(ENABLED_KEY, enabled);
        json.put(IDENTITY_KEY, identity);
        json.put(URL_HASH_KEY, urlHash);
        json.put(ETAG_KEY, etag);
        return json;
    }

    public static ExperimentTree fromJson(JSONObject json, TaskQueue sdkContext) throws ConfigException, JSONException {
        Set<Long> enabledIds = new HashSet<Long>();
        JSONArray enabled = json.getJSONArray(ENABLED_KEY);
        for (int i = 0; i < enabled.length(); i++) {
            enabledIds.add(enabled.getLong(i));
        }
        return new ExperimentTree(json.getInt(SEQUENCE_KEY), ExperimentConfig2.parse(json.getJSONObject(CONFIG_KEY), sdkContext),
                json.optString(SOURCE_KEY, null), enabledIds, json.optString(IDENTITY_KEY, null),
                json.optString(URL_HASH_KEY, null), json.optString(ETAG_KEY, null));
    }
}
