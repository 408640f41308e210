package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The metadata in force with what came with it: its sequence number, where it came from, the variant ids the
 * user forced, the identity it was processed for and the URL hash and ETag of its download.
 */
public class ExperimentTree {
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
    private final ExperimentMetadata config;
    private final String source;
    private final Set<Long> enabledIds;
    private final String identity;
    final String urlHash;
    final String etag;

    ExperimentTree(int sequenceNumber, ExperimentMetadata config, String source, Set<Long> enabledIds, String identity,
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
}
