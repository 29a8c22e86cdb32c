/*
 * Handles a close signal for a request. The session stops with result 8 only if the listener's
 * token is still active, the controller is showing (state 2) and canClose is set.
 */
package com.qq.e.comm.plugin.adstatus;

class CloseTask implements Runnable {
    final RequestListener listener;

    CloseTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!listener.task.controller.isActiveToken(listener.token)) {
            return;
        }
        if (listener.task.controller.state != 2) {
            return;
        }
        if (!listener.task.controller.canClose) {
            return;
        }
        listener.task.controller.stopWith(8);
    }
}
