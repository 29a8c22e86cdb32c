package com.qq.e.comm.plugin.adstatus;

/**
 * One load attempt on task queue 3. The checks run in order, and each failure resets to idle with
 * its own code.
 */
class LoadTask implements Runnable {
    final InterstitialController outer;
    final String source;

    LoadTask(InterstitialController outer, String source) {
        this.outer = outer;
        this.source = source;
    }

    @Override
    public void run() {
        // Done is terminal, so the attempt is reported with 104 and dropped.
        if (outer.state == 3) {
            outer.reportStatus(6, 104);
            return;
        }
        if (outer.state != 1) {
            return;
        }
        if (!ConfigManager.getInstance().isEnabled()) {
            outer.resetToIdle();
            return;
        }
        if (!ConfigManager.getInstance().isAllowed()) {
            outer.resetToIdle();
            return;
        }
        // Only one request at a time; the duplicate is reported with 103.
        if (outer.loading) {
            outer.reportStatus(6, 103);
            return;
        }
        // Each attempt gets a fresh token ("T1", "T2", ...), so callbacks carrying an older token
        // are ignored. It is set before the first report, so later reports carry "tid".
        String expected = "T" + outer.requestCounter.incrementAndGet();
        outer.sourceToken = expected;
        outer.source = InterstitialController.toRetryCode(source);
        outer.deferredRetry = false;
        outer.reportStatus(1, 0);
        if (TaskQueue.getInstance().isTripped()) {
            ReportHelper.reportTripped(3, 0, outer.buildJson());
            outer.finishWithError(expected, 505,
                    "tripped source=" + source, null, null);
            return;
        }
        RuleConfig rule = ConfigManager.getInstance().getConfig(3);
        if (rule == null) {
            outer.finishWithError(expected, 501,
                    "no rule source=" + source, null, null);
            return;
        }
        int gate = outer.checkDisplayGate(false, ResumedActivityTracker.getInstance().currentActivity());
        if (gate != 0) {
            outer.finishWithError(expected, gate,
                    "request gate fail source=" + source, null,
                    gate == 215 ? InterstitialController.buildJsonEntry("stg", 1) : null);
            return;
        }
        int freq = FrequencyLimiter.getInstance().check(rule);
        if (freq != 0) {
            outer.finishWithError(expected, freq, "freq fail",
                    null, null);
            return;
        }
        // Set before load, so a callback that runs during the call sees the request as in
        // flight.
        outer.loading = true;
        TimedAdLoader.RequestContext request = TimedAdLoader.RequestContext.create(
                rule, expected, outer.retryTimes,
                outer.toJsonString());
        outer.requestId = request.identity();
        outer.reportStatus(2, 0);
        try {
            TimedAdLoader.Cancelable handle = TimedAdLoader.load(request,
                    new RequestListener(this, expected, request));
            // If a callback or reset already ended this attempt during load, the handle is
            // cancelled instead of kept.
            if (!outer.loading || !outer.isActiveToken(expected)) {
                handle.cancel();
            } else {
                outer.requestHandle = handle;
            }
        } catch (RuntimeException e) {
            outer.loading = false;
            outer.finishWithError(expected, 301,
                    "request threw: " + e.getMessage(),
                    null, null);
        }
    }
}
