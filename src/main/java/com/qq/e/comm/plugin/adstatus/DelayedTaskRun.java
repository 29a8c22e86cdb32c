package com.qq.e.comm.plugin.adstatus;

class DelayedTaskRun implements Runnable {
    final DelayedTask owner;

    DelayedTaskRun(DelayedTask owner) {
        this.owner = owner;
    }

    /**
     * The slot is cleared before the state check, so a timer dropped outside pending never blocks
     * a later one.
     */
    @Override
    public void run() {
        if (owner.kind == 0) {
            owner.outer.pendingTimer = null;
        } else {
            owner.outer.retryTimer = null;
        }
        if (owner.outer.state != 1) {
            return;
        }
        owner.task.run();
    }
}
