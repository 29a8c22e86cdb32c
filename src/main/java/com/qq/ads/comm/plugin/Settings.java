package com.qq.ads.comm.plugin;

import org.json.JSONObject;

/**
 * Read-only view of the settings the ad server sends. A missing key gives the default.
 */
public final class Settings {
    private final JSONObject values;

    Settings(JSONObject values) {
        this.values = values == null ? new JSONObject() : values;
    }

    public int getInt(String key, int defaultValue) {
        return values.optInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }
}
