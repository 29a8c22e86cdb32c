/*
 * Sits between the SDK event mapping in TimedAdLoader and the caller's listener, moving every
 * callback onto AsyncDispatcher before it reaches the caller. The done flag, timeout task and
 * one-slot ad holder are the same objects that the loader's timeout task and cancel handle use.
 * The first terminal outcome to win the compare-and-set on done decides the result, and the later
 * ones become no-ops or cleanup.
 */
package com.qq.e.comm.plugin.adstatus;

import com.qq.ads.comm.plugin.AsyncDispatcher;
import com.qq.ads.comm.plugin.p80;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the caller's listener for one load. onLoaded and onError share done with the timeout and
 * cancel paths. The other callbacks are passed to delegate through AsyncDispatcher.post without any check.
 */
class ForwardingListener implements TimedAdLoader.LoadListener {
    /**
     * holder is a one-element array shared with startLoad, which stores the created ad in slot 0
     * so the error, timeout and cancel paths can destroy it later.
     */
    ForwardingListener(AtomicBoolean done, Runnable timeoutTask, TimedAdLoader.RequestContext request, TimedAdLoader.LoadListener delegate, p80[] holder) {
        this.done = done;
        this.timeoutTask = timeoutTask;
        this.request = request;
        this.delegate = delegate;
        this.holder = holder;
    }

    final AtomicBoolean done;
    final Runnable timeoutTask;
    final TimedAdLoader.RequestContext request;
    final TimedAdLoader.LoadListener delegate;
    final p80[] holder;

    @Override
    public void onLoaded(final TimedAdLoader.LoadedAd ad) {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Success wins only if nothing set done first; holder is not cleared here and a
                // later cancel returns early, so the ad is left with the caller.
                if (done.compareAndSet(false, true)) {
                    AsyncDispatcher.remove(timeoutTask);
                    delegate.onLoaded(ad);
                    return;
                }
                // 本次加载已结束（超时或取消）后才到达的结果：销毁 SDK 对象并上报 305。
                if (ad != null) {
                    ad.destroy();
                }
                ReportHelper.report(
                        8,
                        305,
                        TimedAdLoader.parseExtras(request));
            }
        });
    }

    @Override
    public void onClicked() {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                delegate.onClicked();
            }
        });
    }

    @Override
    public void onVideoComplete() {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                delegate.onVideoComplete();
            }
        });
    }

    @Override
    public void onExposed() {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                delegate.onExposed();
            }
        });
    }

    @Override
    public void onClosed() {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                delegate.onClosed();
            }
        });
    }

    @Override
    public void onError(final int errorCode, final int subCode) {
        // Failure handling lives in ErrorRunnable, which reads done, timeoutTask, holder and
        // delegate from this instance when it runs.
        AsyncDispatcher.post(new ErrorRunnable(this, errorCode, subCode));
    }

}
