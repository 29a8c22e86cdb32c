/*
 * Passes the listener's token to onShowCheck, which starts the exposure check and auto-close timer
 * for a showing session.
 */
package com.qq.e.comm.plugin.adstatus;

class LoadTimeoutTask implements Runnable {
    final RequestListener listener;

    LoadTimeoutTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.task.controller.onShowCheck(listener.token);
    }
}
