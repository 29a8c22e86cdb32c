package com.qq.e.comm.plugin.adstatus;

/**
 * Log tags of the plugin.
 */
final class AdConstants {
    static final String TAG = "AdStatus";
    static final String LOG_TAG = "AdStatusPlugin";

    private AdConstants() {
    }
}
