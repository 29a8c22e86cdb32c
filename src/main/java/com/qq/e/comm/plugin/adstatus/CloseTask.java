/*
 * On the loader's close callback, ends the showing session with result 8, but only for the current
 * request's token, in state 2 (SHOWING), and only when canClose is set.
 */
package com.qq.e.comm.plugin.adstatus;

class CloseTask implements Runnable {
    final RequestListener listener;

    CloseTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!listener.task.outer.isActiveToken(listener.token)) {
            return;
        }
        if (listener.task.outer.state != 2) {
            return;
        }
        if (!listener.task.outer.canClose) {
            return;
        }
        listener.task.outer.stopWith(8);
    }
}
