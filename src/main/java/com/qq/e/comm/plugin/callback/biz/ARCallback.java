package com.qq.e.comm.plugin.callback.biz;

import com.qq.ads.comm.plugin.Channel;
import com.qq.ads.comm.plugin.PluginResult;

/**
 * Results for the ad page.
 */
public interface ARCallback {
    Channel<PluginResult> onResult();
}
