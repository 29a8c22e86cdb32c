package com.qq.ads.comm.plugin;

import org.json.JSONObject;

/**
 * Process-wide holder of the current settings and of this plugin's info. The settings arrive
 * through setConfig when the ad server sends them.
 */
public final class AppEnvironment {
    /** Version of this plugin, reported when the SDK shell reports none. */
    static final int PLUGIN_VERSION = 1;
    private static final AppEnvironment INSTANCE = new AppEnvironment();
    private final PluginInfo pluginInfo = new PluginInfo(2, PLUGIN_VERSION);
    private volatile Settings config = new Settings(null);

    private AppEnvironment() {
    }

    public static AppEnvironment getInstance() {
        return INSTANCE;
    }

    public Settings getConfig() {
        return config;
    }

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    /** Replaces the settings with the ones the ad server sent. */
    public void setConfig(JSONObject json) {
        config = new Settings(json);
    }
}
