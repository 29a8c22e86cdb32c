/*
 * Runs on the dispatcher to deliver a load failure only if no success, error, timeout or cancel
 * has already set the shared done flag, then stops the timeout, destroys the held ad and notifies
 * the caller.
 */
package com.qq.e.comm.plugin.adstatus;

import com.qq.ads.comm.plugin.AsyncDispatcher;

class ErrorRunnable implements Runnable {
    final ForwardingListener owner;
    final int code;
    final int subCode;
    ErrorRunnable(ForwardingListener owner, int code, int subCode) {
        this.owner = owner;
        this.code = code;
        this.subCode = subCode;
    }

    @Override
    public void run() {
        if (owner.done.compareAndSet(false, true)) {
            AsyncDispatcher.remove(owner.timeoutTask);
            TimedAdLoader.destroyQuietly(owner.holder[0]);
            owner.holder[0] = null;
            owner.delegate.onError(code, subCode);
        }
        // 本次加载已结束时忽略迟到的失败。
    }
}
