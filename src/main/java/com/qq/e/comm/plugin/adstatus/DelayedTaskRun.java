/*
 * Second half of a DelayedTask. It clears the controller field that held the timer, then runs the
 * wrapped action only if the controller is still pending (state 1).
 */
package com.qq.e.comm.plugin.adstatus;

class DelayedTaskRun implements Runnable {
    final DelayedTask owner;

    DelayedTaskRun(DelayedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The field is cleared before the state check, so a fired timer never stays referenced.
        // This matters for kind 1, because handleError schedules no new retry while retryTimer is
        // non-null.
        if (owner.kind == 0) {
            owner.controller.pendingTimer = null;
        } else {
            owner.controller.retryTimer = null;
        }
        if (owner.controller.state != 1) {
            return;
        }
        owner.task.run();
    }
}
