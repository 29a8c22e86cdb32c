package com.qq.e.comm.plugin.callback.biz;

import com.qq.ads.comm.plugin.Channel;

/**
 * A dialog of the ad was shown or dismissed; the value is the dialog id.
 */
public interface DialogStateCallback {
    Channel<Integer> onShow();

    Channel<Integer> onDismiss();
}
