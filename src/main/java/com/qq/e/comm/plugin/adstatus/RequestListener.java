/*
 * Receives TimedAdLoader callbacks for one request attempt and wraps each in a task holding this
 * listener. Through it every task reaches the controller via task.outer and compares the token
 * captured at request time with sourceToken, so results of a replaced or reset attempt are
 * ignored.
 */
package com.qq.e.comm.plugin.adstatus;

import com.qq.ads.comm.plugin.AsyncDispatcher;

class RequestListener implements TimedAdLoader.LoadListener {
    final LoadTask task;
    final String token;
    final TimedAdLoader.RequestContext request;

    RequestListener(LoadTask task, String token, TimedAdLoader.RequestContext request) {
        this.task = task;
        this.token = token;
        this.request = request;
    }

    @Override
    public void onLoaded(TimedAdLoader.LoadedAd ad) {
        TaskQueue.post(4, new LoadSuccessTask(this, ad));
    }

    @Override
    public void onError(int code, int platformCode) {
        TaskQueue.post(4, new LoadErrorTask(this, code, platformCode));
    }

    @Override
    public void onExposed() {
        TaskQueue.post(6, new LoadTimeoutTask(this));
    }

    /**
     * Video completion and closing go through the dispatcher; the other callbacks go through
     * numbered task queues.
     */
    @Override
    public void onVideoComplete() {
        // Ends the showing session with result 1 when the token still matches.
        AsyncDispatcher.post(new LoadFailedTask(this));
    }

    @Override
    public void onClosed() {
        AsyncDispatcher.post(new CloseTask(this));
    }

    @Override
    public void onClicked() {
        TaskQueue.post(6, new ExposureTask(this));
    }
}
