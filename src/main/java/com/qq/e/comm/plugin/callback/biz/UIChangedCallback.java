package com.qq.e.comm.plugin.callback.biz;

import com.qq.ads.comm.plugin.Channel;

/**
 * Changes for the ad's web view: a URL to load, or a JSON message for the page.
 */
public interface UIChangedCallback {
    Channel<String> onLoadUrl();

    Channel<String> onMessage();
}
