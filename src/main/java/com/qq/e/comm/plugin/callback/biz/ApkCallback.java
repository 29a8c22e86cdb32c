package com.qq.e.comm.plugin.callback.biz;

import com.qq.ads.comm.plugin.Channel;

/**
 * Install steps of an app ad, registered under the app's package name.
 */
public interface ApkCallback {
    Channel<Integer> onStartInstall();

    Channel<Integer> onGoAppStore();
}
