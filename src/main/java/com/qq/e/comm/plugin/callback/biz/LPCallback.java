package com.qq.e.comm.plugin.callback.biz;

import com.qq.ads.comm.plugin.Channel;

/**
 * The ad's landing page was opened or closed.
 */
public interface LPCallback {
    Channel<Void> onOpen();

    Channel<Void> onClose();
}
