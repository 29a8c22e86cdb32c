/*
 * Stand-in for the ad SDK shell's status, not the real thing. No SDK shell is here, so it reports
 * no plugin version (0) and AdConfig falls back to this plugin's own version.
 */
package com.qq.e.comm.managers.status;

public final class SDKStatus {
    private SDKStatus() {
    }

    public static int getPluginVersion() {
        return 0;
    }
}
