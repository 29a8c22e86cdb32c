package com.qq.e.comm.plugin.adstatus;

class LoadFailedTask implements Runnable {
    final RequestListener listener;

    LoadFailedTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The end of the video ends a live showing session with result 1.
        if (!listener.task.controller.isActiveToken(listener.token)
                || listener.task.controller.state != 2) {
            return;
        }
        listener.task.controller.stopWith(1);
    }
}
