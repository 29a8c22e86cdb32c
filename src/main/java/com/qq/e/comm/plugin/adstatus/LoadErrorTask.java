/*
 * Handles a failed load callback on TaskQueue. requestHandle is dropped in every case. For the
 * live pending attempt, it clears loading and reports status 6 with the code, adding "rec" = sub
 * when the code is 301 and sub ≥ 0. It then clears the token and lets handleError decide whether
 * to retry.
 */
package com.qq.e.comm.plugin.adstatus;

import org.json.JSONObject;

class LoadErrorTask implements Runnable {

    final RequestListener listener;
    final int code;
    final int sub;

    LoadErrorTask(RequestListener listener, int code, int sub) {
        this.listener = listener;
        this.code = code;
        this.sub = sub;
    }

    @Override
    public void run() {
        listener.task.controller.requestHandle = null;
        if (listener.task.controller.state != 1
                || !listener.task.controller.isActiveToken(listener.token)) {
            return;
        }
        listener.task.controller.loading = false;
        JSONObject extra = code == 301 && sub >= 0
                ? InterstitialController.buildJsonEntry("rec", sub) : null;
        listener.task.controller.reportWithExtras(6, code, extra);
        // The token is cleared before handleError, so further callbacks for this attempt are
        // ignored. A retried LoadTask mints a new token.
        listener.task.controller.sourceToken = null;
        listener.task.controller.handleError(code, sub);
    }
}
