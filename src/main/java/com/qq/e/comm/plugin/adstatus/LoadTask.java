/*
 * Runs one load attempt for the controller on TaskQueue. It proceeds only while pending, enabled,
 * allowed and with no request in flight. It then mints a fresh token that every later callback is
 * checked against. The trip switch, rule, request gate and frequency limit can each end the
 * attempt through finishWithError with their own code. Passing them all, it builds the
 * RequestContext, records its identity and starts TimedAdLoader.load with a RequestListener bound
 * to the token.
 */
package com.qq.e.comm.plugin.adstatus;

class LoadTask implements Runnable {
    final InterstitialController controller;
    final String source;

    LoadTask(InterstitialController controller, String source) {
        this.controller = controller;
        this.source = source;
    }

    @Override
    public void run() {
        // A finished controller reports 104 instead of loading.
        if (controller.state == 3) {
            controller.reportStatus(6, 104);
            return;
        }
        if (controller.state != 1) {
            return;
        }
        if (!ConfigManager.getInstance().isEnabled()) {
            controller.resetToIdle();
            return;
        }
        if (!ConfigManager.getInstance().isAllowed()) {
            controller.resetToIdle();
            return;
        }
        // A request already in flight is reported as 103 and not sent a second time.
        if (controller.loading) {
            controller.reportStatus(6, 103);
            return;
        }
        // For example, a counter at 2 gives "T3". Any timer or callback still holding "T2" then
        // fails isActiveToken.
        String expected = "T" + controller.requestCounter.incrementAndGet();
        controller.sourceToken = expected;
        controller.source = InterstitialController.toRetryCode(source);
        controller.deferredRetry = false;
        controller.reportStatus(1, 0);
        if (TaskQueue.getInstance().isTripped()) {
            ReportHelper.reportTripped(3, 0, controller.buildJson());
            controller.finishWithError(expected, 505,
                    "tripped source=" + source, null, null);
            return;
        }
        RuleConfig rule = ConfigManager.getInstance().getConfig(3);
        if (rule == null) {
            controller.finishWithError(expected, 501,
                    "no rule source=" + source, null, null);
            return;
        }
        int gate = controller.checkDisplayGate(false, ResumedActivityTracker.getInstance().currentActivity());
        if (gate != 0) {
            // Code 215 carries "stg" 1 here, while verifyAndShow uses "stg" 2 for the same code at
            // display time.
            controller.finishWithError(expected, gate,
                    "request gate fail source=" + source, null,
                    gate == 215 ? InterstitialController.buildJsonEntry("stg", 1) : null);
            return;
        }
        int freq = FrequencyLimiter.getInstance().check(rule);
        if (freq != 0) {
            controller.finishWithError(expected, freq, "freq fail",
                    null, null);
            return;
        }
        // Set before load, so a callback that runs during the call sees the request as in
        // flight.
        controller.loading = true;
        TimedAdLoader.RequestContext request = TimedAdLoader.RequestContext.create(
                rule, expected, controller.retryTimes,
                controller.toJsonString());
        // Stored so that checkConfig can tell when a config update changed the rule under this
        // request.
        controller.requestId = request.identity();
        controller.reportStatus(2, 0);
        try {
            TimedAdLoader.Cancelable handle = TimedAdLoader.load(request,
                    new RequestListener(this, expected, request));
            // If a callback or reset already ended this attempt during load, the handle is
            // cancelled instead of kept.
            if (!controller.loading || !controller.isActiveToken(expected)) {
                handle.cancel();
            } else {
                controller.requestHandle = handle;
            }
        } catch (RuntimeException e) {
            // A throwing load ends the attempt with 301 through finishWithError. That resets to
            // idle and does not go through handleError's retry.
            controller.loading = false;
            controller.finishWithError(expected, 301,
                    "request threw: " + e.getMessage(),
                    null, null);
        }
    }
}
