package com.qq.ads.comm.plugin;

/**
 * Identity of a plugin: its id and version.
 */
public class PluginInfo {
    public final int id;
    private final int version;

    public PluginInfo(int id, int version) {
        this.id = id;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
