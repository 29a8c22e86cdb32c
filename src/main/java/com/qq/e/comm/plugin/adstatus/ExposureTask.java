/*
 * Handles an exposure signal for a showing ad whose token is still current. It completes the show
 * check and sets closed, so verifyExposure's 5 s check will not fail the session. It then cancels
 * that check and reports status 5.
 */
package com.qq.e.comm.plugin.adstatus;

class ExposureTask implements Runnable {
    final RequestListener listener;

    ExposureTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.task.controller.state != 2
                || !listener.task.controller.isActiveToken(listener.token)) {
            return;
        }
        listener.task.controller.onShowCheck(listener.token);
        listener.task.controller.closed = true;
        listener.task.controller.cancelTimeoutTimer();
        listener.task.controller.reportStatus(5, 0);
    }
}
