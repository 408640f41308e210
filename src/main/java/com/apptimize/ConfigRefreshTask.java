/*
 * Keeps the metadata, URL hash, etag and force flag captured at construction, and passes them
 * unchanged to ExperimentStore.recordEvent when run. Nothing else happens and no completion
 * callback follows.
 */
package com.apptimize;

class ConfigRefreshTask extends BaseTask
{
    final ExperimentMetadata metaData;
    final String            urlHash;
    final String            etag;
    final boolean           force;
    final ExperimentStore experimentManager;

    ConfigRefreshTask(ExperimentStore experimentManager, ExperimentMetadata metaData, String urlHash,
            String etag, boolean force)
    {
        this.experimentManager = experimentManager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run()
    {
        experimentManager.recordEvent(metaData, urlHash, etag, force);
    }
}
