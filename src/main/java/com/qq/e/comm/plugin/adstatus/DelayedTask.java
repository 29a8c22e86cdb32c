/*
 * Timer body scheduled through AsyncDispatcher.postDelayed. When the delay ends it does no work
 * itself; it posts a DelayedTaskRun to TaskQueue, and that task runs the wrapped action.
 */
package com.qq.e.comm.plugin.adstatus;

class DelayedTask implements Runnable {
    final InterstitialController controller;
    final int kind;
    final Runnable task;

    DelayedTask(InterstitialController controller, int kind, Runnable action) {
        this.controller = controller;
        this.kind = kind;
        this.task = action;
    }

    @Override
    public void run() {
        TaskQueue.post(2, new DelayedTaskRun(this));
    }
}
