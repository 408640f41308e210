package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonResultTask extends DataTask<JSONObject> {

    private static final String[] strings = new String[]{"|\u000628wtI_orm,", "p\b\u0003CM"};
    final FeatureFlagStore featureFlagStore;


    JsonResultTask(FeatureFlagStore featureFlagStore) {
        this.featureFlagStore = featureFlagStore;
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public JSONObject getResult() {
        return featureFlagStore.parsed.toJson();
    }

    @Override
    public void setResult(JSONObject result) throws JSONException {
        if (result == null) {
            AppLog.info(FeatureFlagStore.TAG, strings[0]);
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }

        featureFlagStore.parsed = FeatureFlags.fromJson(result);
    }
}
