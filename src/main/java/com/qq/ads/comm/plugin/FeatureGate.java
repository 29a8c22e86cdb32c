package com.qq.ads.comm.plugin;

/**
 * The plugin's feature switch: on when the settings enable it (aae != 0).
 */
public final class FeatureGate {
    private FeatureGate() {
    }

    public static boolean isEnabled() {
        return AppEnvironment.getInstance().getConfig().getInt("aae", 0) != 0;
    }
}
