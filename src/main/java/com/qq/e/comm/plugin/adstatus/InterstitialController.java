/*
 * Drives one interstitial session through states 0 idle, 1 pending, 2 showing and 3 done. tryStart
 * and config updates reach startWithRule, which reads settings and tracker data. startFlow then
 * either gates an auto show on the resumed activity (path 1) or schedules a delayed load from
 * queryDelaySec. Loads run as LoadTask on TaskQueue, and the listener task classes call back into
 * verifyAndShow, handleError and onShowCheck. Each of them checks the state and the per-attempt
 * sourceToken, so callbacks from an older attempt do nothing. Once shown, a 1 s load check, then a
 * 5 s exposure check and the auto-close timer guard the session until stopWith, finishSession or
 * resetToIdle clear it.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.qq.ads.comm.plugin.AsyncDispatcher;
import com.qq.ads.comm.plugin.ClockSource;
import com.qq.ads.comm.plugin.FeatureGate;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialController {

    private Runnable loadTimer;
    private TimedAdLoader.LoadedAd currentAd;
    private boolean shown;
    /**
     * Token of the current load attempt ("T" plus requestCounter). Timers and callbacks compare
     * against it through isActiveToken, so clearing or replacing it turns every older callback
     * into a no-op.
     */
    volatile String sourceToken;
    private Activity currentActivity;
    /**
     * Set by ExposureTask. verifyExposure fails a showing session with 407 only while this is
     * still false.
     */
    boolean closed;
    /**
     * Retry scheduled by handleError, cleared by DelayedTaskRun (kind 1) when it fires. While it
     * is set, further errors schedule nothing.
     */
    Runnable retryTimer;
    private Runnable timeoutTimer;
    private Runnable showTimer;
    /**
     * Retry code from toRetryCode for the current attempt. It is reported as "src" only while a
     * token exists.
     */
    int source;
    private int startSource;
    /**
     * Identity of the request made under the current rule. checkConfig compares it with the new
     * rule's identity to spot a rule change mid-session.
     */
    volatile String requestId;
    /**
     * True from just before TimedAdLoader.load until a success or error callback, a throwing load,
     * markShowing or a reset. LoadTask reports 103 instead of loading again while it is set.
     */
    boolean loading;
    /**
     * Set when a retry found the gate closed. The next auto show then loads with trigger
     * "retryDeferred" (retry code 3).
     */
    boolean deferredRetry;
    final AtomicInteger requestCounter = new AtomicInteger(0);
    private final ActivityTracker warmupBridge = new ActivityTracker();
    private final AtomicBoolean warmupStarted = new AtomicBoolean(false);
    private final AtomicBoolean prewarmed = new AtomicBoolean(false);
    volatile int state = 0;
    /**
     * 1 selects the gate-driven auto show; any other value uses the queryDelaySec delayed load.
     */
    volatile int path = 2;
    /**
     * -2 means not loaded yet; buildJson omits "hwl" in that case.
     */
    private int hostListIndex = -2;
    /**
     * Only path 1 sets this. A negative value keeps "lv" out of buildJson.
     */
    private int level = -1;
    private int hwTimeoutMs = 1500;
    TimedAdLoader.Cancelable requestHandle;
    private int queryDelaySec = -1;
    int retryTimes = 3;
    private int retryDelaySec = 2;
    private int autoCloseSec = 300;
    boolean canClose = true;
    /**
     * Auto-show or delayed-show timer (kind 0). DelayedTaskRun clears it when it fires.
     */
    Runnable pendingTimer;
    private String homeActivity;
    private volatile int qualityCode;
    /**
     * Set once per showing by onShowCheck. verifyLoadTimeout fails the session with 406 only while
     * this is false.
     */
    private boolean showChecked;

    /**
     * compareAndSet lets only the first caller run init. A Throwable from init is swallowed and
     * warmupStarted stays true, so init is not attempted again.
     */
    public void warmUp() {
        if (!warmupStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            warmupBridge.init();
        } catch (Throwable t) {
        }
    }

    public void tryStart() {
        // Starts only when allowed and rule 3 exists. startWithRule itself returns unless the
        // state is 0.
        if (!ConfigManager.getInstance().isAllowed()) {
            return;
        }
        RuleConfig cfg = ConfigManager.getInstance().getConfig(3);
        if (cfg == null) {
            return;
        }
        startWithRule("start", cfg);
    }

    public void onConfigUpdated() {
        // Posted rather than run inline, so checkConfig runs on AsyncDispatcher after the caller
        // returns.
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                checkConfig();
            }
        });
    }

    public void dismiss() {
        notifyResult(3);
    }

    /**
     * A pending session is reported with 505 when result is 6 and 501 otherwise (for example,
     * dismiss passes 3 and gets 501), but only if an attempt token exists. It is then reset to
     * idle. Because resetToIdle moves state 1 to 0, a pending session never also reaches the
     * stopWith branch. A showing session is stopped with the same result.
     */
    private void finishWith(final int result) {
        TaskQueue.post(9, new Runnable() {
            @Override
            public void run() {
                if (state == 1) {
                    if (sourceToken != null) {
                        reportStatus(6, result == 6 ? 505 : 501);
                    }
                    resetToIdle();
                }
                if (state == 2) {
                    stopWith(result);
                }
            }
        });
    }

    private void checkConfig() {
        boolean allowed = ConfigManager.getInstance().isAllowed();
        RuleConfig rule = ConfigManager.getInstance().getConfig(3);
        if (!allowed || rule == null) {
            dismiss();
            return;
        }
        // A request made under a different rule identity ends the session. A showing one stops
        // with 7. A pending one is reported with 502 and reset to 0, which lets the idle check
        // below start again at once with the new rule.
        if (requestId != null && !requestId.equals(rule.identity())) {
            if (state == 2) {
                stopWith(7);
                return;
            }
            if (state == 1) {
                reportStatus(6, 502);
                resetToIdle();
            }
        }
        if (state == 0) {
            startWithRule("onConfigUpdated", rule);
        }
    }


    /**
     * Yields 0 when the tracker is not ready or throws, so callers always get a number.
     */
    private int loadHostListIndex() {
        if (!warmupBridge.isReady()) {
            return 0;
        }
        try {
            return warmupBridge.getHostListIndex();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * When the tracker is not ready this yields null and triggers prewarm, which runs at most
     * once.
     */
    private String loadHomeActivity() {
        if (!warmupBridge.isReady()) {
            prewarm();
            return null;
        }
        try {
            return warmupBridge.getHome();
        } catch (Throwable t) {
            return null;
        }
    }

    private void loadSettings() {
        // Negative config values fall back to defaults. Zero is kept for the retry delay (retry at
        // once) and for auto close (no auto-close timer). A retry limit of 0 or less becomes 3. A
        // negative queryDelaySec of -1 disables the delayed path.
        int hw = AdConfig.getHomeWaitMs();
        hwTimeoutMs = hw < 0 ? 1500 : hw;
        int qd = AdConfig.getQueryDelaySec();
        queryDelaySec = qd < 0 ? -1 : qd;
        int rt = AdConfig.getRetryLimit();
        retryTimes = rt > 0 ? rt : 3;
        int rd = AdConfig.getRetryDelaySec();
        retryDelaySec = rd < 0 ? 2 : rd;
        int ac = AdConfig.getAutoCloseSec();
        autoCloseSec = ac < 0 ? 300 : ac;
        canClose = AdConfig.isCloseCallbackEnabled();
    }

    /**
     * Runs at most once. It reports the warmup only when that AdConfig switch is on, and any
     * Throwable is ignored.
     */
    private void prewarm() {
        if (!prewarmed.compareAndSet(false, true)) {
            return;
        }
        try {
            if (!AdConfig.isAaihrseEnabled()) {
                return;
            }
            ReportHelper.reportWarmup(6, 0, null);
        } catch (Throwable ignored) {
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        dispatchLifecycle(0, activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        dispatchLifecycle(1, activity, null);
    }

    /**
     * While pending on path 1 with no show yet, resuming an activity that passes checkGate arms
     * the auto-show timer again. Resuming any other activity cancels it.
     */
    public void onResume(Activity activity) {
        dispatchLifecycle(2, activity, null);
        if (state != 1) {
            return;
        }
        if (path != 1) {
            return;
        }
        if (shown) {
            return;
        }
        if (!checkGate(activity)) {
            cancelPendingTimer();
            return;
        }
        scheduleAutoShow("resume");
    }

    /**
     * Pausing an activity that passes the gate cancels the pending auto show. onResume arms it
     * again when such an activity returns.
     */
    public void onPause(Activity activity) {
        dispatchLifecycle(3, activity, null);
        if (state == 1 && path == 1 && !shown) {
            if (checkGate(activity)) {
                cancelPendingTimer();
            }
        }
    }

    public void onStop(Activity activity) {
        dispatchLifecycle(4, activity, null);
    }

    public void onDestroy(Activity activity) {
        dispatchLifecycle(5, activity, null);
        // Only the activity the ad was shown on ends the session (result 4); other destroyed
        // activities are ignored.
        if (state == 2 && currentActivity == activity) {
            stopWith(4);
        }
    }


    /**
     * Ends a session in state 3. It cancels the load, exposure and auto-close timers and clears
     * the per-session fields. The held ad is destroyed last, after currentAd is nulled.
     */
    private void finishSession() {
        cancelLoadTimer();
        cancelTimeoutTimer();
        cancelShowTimer();
        currentActivity = null;
        TimedAdLoader.LoadedAd ad = currentAd;
        currentAd = null;
        closed = false;
        showChecked = false;
        sourceToken = null;
        requestId = null;
        state = 3;
        if (ad != null) {
            ad.destroy();
        }
    }

    /**
     * Returns a pending attempt to idle. It cancels every timer and the in-flight request and
     * clears the attempt flags. The held ad is destroyed only when not showing, and only state 1
     * becomes 0, so calls in state 2 or 3 leave the state as it is.
     */
    final void resetToIdle() {
        cancelRetryTimer();
        cancelRequest();
        cancelLoadTimer();
        cancelTimeoutTimer();
        cancelShowTimer();
        sourceToken = null;
        loading = false;
        shown = false;
        deferredRetry = false;
        requestId = null;
        if (currentAd != null && state != 2) {
            currentAd.destroy();
            currentAd = null;
        }
        if (state == 1) {
            state = 0;
        }
    }

    boolean isActiveToken(String token) {
        // A null token is never active, so callbacks fired after sourceToken was cleared are
        // ignored.
        return token != null && token.equals(sourceToken);
    }

    private boolean checkGate(Activity activity) {
        // Always evaluates with path 1, whatever the current path. The gate passes only when the
        // result is 0.
        return GateEvaluator.evaluate(1, homeActivity, getActivityName(activity)) == 0;
    }

    /**
     * Dispatches twice: onto AsyncDispatcher here, then onto TaskQueue in finishWith, where the
     * state is read.
     */
    public void notifyResult(final int result) {
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                finishWith(result);
            }
        });
    }

    /**
     * Runs only from idle with FeatureGate enabled. Otherwise it loads settings and records the
     * start phase as a code. It then reads the home activity, host list index, quality code and
     * path from the tracker, and reads a level only on path 1. Finally it hands over to startFlow.
     */
    private void startWithRule(String source, RuleConfig rule) {
        if (state != 0) {
            return;
        }
        if (!FeatureGate.isEnabled()) {
            return;
        }
        // Wait for the tracker to become ready before starting when the flag asks for it.
        if (hasFlag(64) && !warmupBridge.isReady()) {
            prewarm();
            // The deferred start rechecks state, permission and rule when the tracker becomes
            // ready, because any of them may have changed since.
            warmupBridge.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (state != 0) {
                        return;
                    }
                    if (!ConfigManager.getInstance().isAllowed()) {
                        return;
                    }
                    RuleConfig current = ConfigManager.getInstance().getConfig(3);
                    if (current == null) {
                        return;
                    }
                    startWithRule("warmupReady", current);
                }
            });
            return;
        }
        loadSettings();
        startSource = toPhaseCode(source);
        homeActivity = loadHomeActivity();
        hostListIndex = loadHostListIndex();
        qualityCode = warmupBridge.getQualityCode();
        path = GateEvaluator.pathOf(homeActivity);
        level = (path == 1) ? warmupBridge.getLevel(homeActivity) : -1;
        startFlow();
    }

    /**
     * Events 0 to 5 map to create, start, resume, pause, stop and destroy on the tracker.
     * Throwables are swallowed so a tracker failure never escapes a lifecycle callback.
     */
    private void dispatchLifecycle(int event, Activity activity, Bundle savedInstanceState) {
        try {
            switch (event) {
                case 0:
                    warmupBridge.onActivityCreated(activity, savedInstanceState);
                    break;
                case 1:
                    warmupBridge.onActivityStarted(activity);
                    break;
                case 2:
                    warmupBridge.onActivityResumed(activity);
                    break;
                case 3:
                    warmupBridge.onActivityPaused(activity);
                    break;
                case 4:
                    warmupBridge.onActivityStopped(activity);
                    break;
                case 5:
                    warmupBridge.onActivityDestroyed(activity);
                    break;
            }
        } catch (Throwable t) {
        }
    }

    private int evaluateGate(Activity activity) {
        // Unlike checkGate, this uses the session's current path.
        return GateEvaluator.evaluate(path, homeActivity, getActivityName(activity));
    }

    /**
     * Posted to TaskQueue, so the state is read when it runs. Only a session still showing at that
     * point reports status 7 with the result and finishes. Later calls find state 3 and do
     * nothing.
     */
    void stopWith(final int result) {
        TaskQueue.post(9, new Runnable() {
            @Override
            public void run() {
                if (state != 2) {
                    return;
                }
                reportStatus(7, result);
                finishSession();
            }
        });
    }

    private void loadAd(String trigger) {
        TaskQueue.post(3, new LoadTask(this, trigger));
    }

    /**
     * Runs after the 5 s exposure timer. It fails a showing session with 407 if exposure has not
     * set closed for the same token.
     */
    private void verifyExposure(final String expected) {
        TaskQueue.post(9, new Runnable() {
            @Override
            public void run() {
                timeoutTimer = null;
                if (state == 2 && !closed && isActiveToken(expected)) {
                    reportStatus(6, 407);
                    finishSession();
                }
            }
        });
    }

    /**
     * Runs after the 1 s load timer. It fails a showing session with 406 if onShowCheck has not
     * run for the same token.
     */
    private void verifyLoadTimeout(final String expected) {
        TaskQueue.post(9, new Runnable() {
            @Override
            public void run() {
                loadTimer = null;
                if (state == 2 && !showChecked && isActiveToken(expected)) {
                    reportStatus(6, 406);
                    finishSession();
                }
            }
        });
    }

    private void scheduleLoadCheck() {
        cancelLoadTimer();
        // The token is captured at scheduling time. If a newer attempt replaces sourceToken, the
        // old check finds the token inactive and does nothing.
        final String expected = sourceToken;
        loadTimer = new Runnable() {
            @Override
            public void run() {
                verifyLoadTimeout(expected);
            }
        };
        AsyncDispatcher.postDelayed(loadTimer, 1000L);
    }

    private void scheduleExposureCheck() {
        cancelTimeoutTimer();
        final String expected = sourceToken;
        timeoutTimer = new Runnable() {
            @Override
            public void run() {
                verifyExposure(expected);
            }
        };

        AsyncDispatcher.postDelayed(timeoutTimer, 5000L);
    }

    /**
     * Arms a kind-0 timer of hwTimeoutMs (1500 ms by default). When it fires, and only if nothing
     * has been shown and the resumed activity passes the gate, it sets shown and starts a load.
     * Setting shown first makes later resumes and timers skip a second load.
     */
    private void scheduleAutoShow(String trigger) {
        if (state == 1 && !shown && path == 1) {
            cancelPendingTimer();
            pendingTimer = postDelayedTask(hwTimeoutMs, 0, new Runnable() {
                @Override
                public void run() {
                    if (shown) {
                        return;
                    }
                    Activity activity = ResumedActivityTracker.getInstance().currentActivity();
                    if (!checkGate(activity)) {
                        return;
                    }
                    shown = true;
                    loadAd(deferredRetry ? "retryDeferred" : "homeWait");
                }
            });
        }
    }

    /**
     * An autoCloseSec of 0 disables auto close. For example, 300 gives a 300000 ms timer that
     * stops the session with result 2 if the same token is still showing.
     */
    private void startShowTimer() {
        cancelShowTimer();
        int seconds = autoCloseSec;
        if (seconds <= 0) return;
        final String expected = sourceToken;
        showTimer = new Runnable() {
            @Override
            public void run() {
                showTimer = null;
                if (state == 2 && isActiveToken(expected)) {
                    stopWith(2);
                }
            }
        };
        AsyncDispatcher.postDelayed(showTimer, seconds * 1000L);
    }

    private void startFlow() {

        if (path == 1) {
            beginLoad();
            return;
        }
        // Without path 1, a queryDelaySec of -1 means the session stays idle and no load is
        // scheduled.
        if (queryDelaySec < 0) return;
        scheduleDelayedShow();
    }

    /**
     * The delay is in seconds and multiplied by 1000. Example: clock 0,
     * uptime 50000, delay 8 gives base 50000, target 58000 and a wait of 8000 ms. Clock 45000 and
     * uptime 50000 give a target of 53000 and a wait of 3000 ms.
     */
    private void scheduleDelayedShow() {

        if (state != 0) {
            return;
        }
        if (queryDelaySec < 0) return;
        long now = ClockSource.currentTimeMillis();
        long nowUptime = SystemClock.elapsedRealtime();
        // Delay counts from the clock source's base when it has one, else from now.
        long base = (now <= 0L ? nowUptime : now);
        long target = base + queryDelaySec * 1000L;
        long delayMs = target - nowUptime;
        // A target already passed skips the show and leaves the state at 0. For example, base
        // 45000, delay 3 and uptime 50000 give -2000.
        if (delayMs < 0L) {
            return;
        }
        cancelPendingTimer();
        // The state must be 1 before the timer fires, because DelayedTaskRun runs the action only
        // while pending.
        state = 1;
        pendingTimer = postDelayedTask(delayMs, 0, new Runnable() {
            @Override
            public void run() {
                shown = true;
                loadAd("eightSec");
            }
        });

    }

    /**
     * Enters the pending state even when the current activity fails the gate. onResume then arms
     * the auto show once a passing activity comes to the front.
     */
    private void beginLoad() {
        if (state != 0) {
            return;
        }
        state = 1;
        shown = false;
        ResumedActivityTracker tracker = ResumedActivityTracker.getInstance();
        Activity activity = tracker.currentActivity();
        if (checkGate(activity)) {
            scheduleAutoShow("start");
        }
    }

    private static String getActivityName(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.getClass().getName();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Destroys the given ad if there is one, reports status 6 with the code and extras, then
     * resets to idle. No retry follows this path.
     */
    final void finishWithError(String expected, int errorCode, String context,
                               TimedAdLoader.LoadedAd ad, JSONObject extra) {
        if (ad != null) {
            ad.destroy();
        }
        reportWithExtras(6, errorCode, extra);
        resetToIdle();
    }

    /**
     * Acts only while pending. Codes 301 to 304 are retried; any other code resets to idle. With
     * flag 16, platform codes 100133 and 109502 also reset. A retry already scheduled absorbs
     * later errors. For example, a retryDelaySec of 2 gives a 2000 ms wait, and 0 retries at once.
     * The retry runs only if DelayedTaskRun still finds state 1.
     */
    void handleError(int code, int platformCode) {
        if (state != 1) {
            return;
        }
        if (!isRetryableError(code)) {
            resetToIdle();
            return;
        }
        if (hasFlag(16) && (platformCode == 100133 || platformCode == 109502)) {
            resetToIdle();
            return;
        }
        if (retryTimer != null) {
            return;
        }
        final int delayMs = retryDelaySec * 1000;
        retryTimer = postDelayedTask(delayMs, 1, new Runnable() {
            @Override
            public void run() {
                // Defer the retry until the gated activity is back in front.
                if (hasFlag(32) && path == 1
                        && !checkGate(ResumedActivityTracker.getInstance().currentActivity())) {
                    shown = false;
                    deferredRetry = true;
                    return;
                }
                loadAd("retry");
            }
        });
    }

    private static boolean isRetryableError(int code) {
        return code == 301
                || code == 302
                || code == 303
                || code == 304;
    }

    /**
     * Returns the DelayedTask so callers can store it and cancel it with AsyncDispatcher.remove.
     * kind decides which field DelayedTaskRun clears.
     */
    private Runnable postDelayedTask(long delayMs, int kind, Runnable action) {
        DelayedTask timeout = new DelayedTask(this, kind, action);
        AsyncDispatcher.postDelayed(timeout, delayMs);
        return timeout;
    }

    /**
     * Repeats every start check on TaskQueue just before showing, because the config, switches or
     * activity may have changed during the load. ctx.trigger is compared as the attempt token. A
     * stale attempt destroys the ad and reports 8 with 305. The later checks end in
     * finishWithError with their own codes.
     */
    void verifyAndShow(final TimedAdLoader.RequestContext ctx, final TimedAdLoader.LoadedAd ad) {
        TaskQueue.post(5, new Runnable() {
            @Override
            public void run() {
                String expected = ctx.trigger;
                if (state != 1 || !isActiveToken(expected)) {
                    ad.destroy();
                    reportStatus(8, 305);
                    return;
                }
                if (TaskQueue.getInstance().isTripped()) {
                    ReportHelper.reportTripped(3, 0, buildJson());
                    finishWithError(expected, 505,
                            "double-check tripped", ad, null);
                    return;
                }
                if (!ConfigManager.getInstance().isEnabled()
                        || !ConfigManager.getInstance().isAllowed()) {
                    finishWithError(expected, 501,
                            "double-check switch disabled", ad, null);
                    return;
                }
                RuleConfig current = ConfigManager.getInstance().getConfig(3);
                if (current == null) {
                    finishWithError(expected, 501,
                            "double-check config cleared", ad, null);
                    return;
                }
                if (!current.identity().equals(ctx.identity())) {
                    finishWithError(expected, 502,
                            "identity changed", ad, null);
                    return;
                }
                Activity activity = ResumedActivityTracker.getInstance().currentActivity();
                int gate = checkDisplayGate(true, activity);
                if (gate != 0) {
                    JSONObject extra = null;
                    if (gate == 215) {
                        extra = buildJsonEntry("stg", 2);
                    }
                    finishWithError(expected, gate, "display gate fail", ad, extra);
                    return;
                }
                if (!ad.isValid()) {
                    finishWithError(expected, 301,
                            "expired", ad, null);
                    return;
                }
                reportStatus(4, 0);
                // currentAd is set before show, so a show that throws can clear it again before
                // finishWithError destroys the ad.
                currentAd = ad;
                try {
                    ad.show(activity);
                } catch (Throwable t) {
                    currentAd = null;
                    finishWithError(expected, 406,
                            "show throw", ad, null);
                    return;
                }
                markShowing(activity);
            }
        });
    }

    /**
     * When full is true the display status is read, otherwise the request status. Any nonzero
     * status from AdDisplayChecker is returned as is; otherwise the path-based gate decides. 0
     * means pass.
     */
    int checkDisplayGate(boolean full, Activity activity) {
        int injected = full
                ? AdDisplayChecker.getDisplayStatus(activity)
                : AdDisplayChecker.getRequestStatus(activity);
        if (injected != 0) {
            return injected;
        }
        return evaluateGate(activity);
    }

    /**
     * Switches to showing and arms the 1 s load check, which onShowCheck must cancel in time.
     */
    private void markShowing(Activity activity) {
        loading = false;
        closed = false;
        showChecked = false;
        currentActivity = activity;
        state = 2;
        scheduleLoadCheck();
    }

    /**
     * Runs once per session through showChecked. It swaps the 1 s load check for the 5 s exposure
     * check and starts the auto-close timer.
     */
    void onShowCheck(String token) {
        if (state == 2 && isActiveToken(token) && !showChecked) {
            showChecked = true;
            cancelLoadTimer();
            scheduleExposureCheck();
            startShowTimer();
        }
    }

    /**
     * Each cancel method reads its field once, removes that runnable from AsyncDispatcher and
     * nulls the field. A null field makes it a no-op.
     */
    private void cancelShowTimer() {
        Runnable timer = showTimer;
        if (timer != null) {
            AsyncDispatcher.remove(timer);
            showTimer = null;
        }
    }

    private void cancelRequest() {
        TimedAdLoader.Cancelable handle = requestHandle;
        if (handle == null) {
            return;
        }
        requestHandle = null;
        try {
            handle.cancel();
        } catch (Throwable t) {
        }
    }

    private void cancelPendingTimer() {
        Runnable timer = pendingTimer;
        if (timer != null) {
            AsyncDispatcher.remove(timer);
            pendingTimer = null;
        }
    }

    /**
     * Also cancels the pending timer, so a reset clears both kinds of DelayedTask.
     */
    private void cancelRetryTimer() {
        cancelPendingTimer();
        Runnable timer = retryTimer;
        if (timer != null) {
            AsyncDispatcher.remove(timer);
            retryTimer = null;
        }
    }

    final void cancelTimeoutTimer() {
        Runnable timer = timeoutTimer;
        if (timer != null) {
            AsyncDispatcher.remove(timer);
            timeoutTimer = null;
        }
    }

    private void cancelLoadTimer() {
        Runnable timer = loadTimer;
        if (timer != null) {
            AsyncDispatcher.remove(timer);
            loadTimer = null;
        }
    }

    /**
     * Builds a one-key object. If put throws a JSONException, the object comes back empty.
     */
    static JSONObject buildJsonEntry(String key, int value) {
        JSONObject entry = new JSONObject();
        try {
            entry.put(key, value);
        } catch (JSONException ignored) {
        }
        return entry;
    }

    void reportStatus(int eventStatus, int errorCode) {
        reportWithExtras(eventStatus, errorCode, null);
    }

    /**
     * Keys in extras overwrite base keys of the same name.
     */
    void reportWithExtras(int eventStatus, int errorCode, JSONObject extras) {
        ReportHelper.report(eventStatus, errorCode, mergeJson(buildJson(), extras));
    }

    /**
     * Snapshot of the settings sent with every report. "lv" appears only when a level was read and
     * "hwl" only after the index was loaded. "tid" and "src" appear only while an attempt token
     * exists.
     */
    final JSONObject buildJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("style", 3);
            json.put("path", path);
            json.put("hw", hwTimeoutMs);
            json.put("qd", queryDelaySec);
            json.put("rt", retryTimes);
            json.put("rd", retryDelaySec);
            json.put("ac", autoCloseSec);
            json.put("cc", canClose ? 1 : 0);
            json.put("hc", qualityCode);
            json.put("sel", startSource);
            if (level >= 0) {
                json.put("lv", level);
            }
            if (hostListIndex != -2) {
                json.put("hwl", hostListIndex);
            }
            String token = sourceToken;
            if (token != null) {
                json.put("tid", token);
                json.put("src", source);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * LoadTask passes this string into RequestContext.create. It is null if building fails.
     */
    final String toJsonString() {
        try {
            JSONObject json = buildJson();
            return json != null ? json.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tests a bit of AdConfig's feature flags. For example, flags 80 (64 + 16) make hasFlag(64)
     * and hasFlag(16) true and hasFlag(32) false.
     */
    private static boolean hasFlag(int flag) {
        return (flag & AdConfig.getFeatureFlags()) != 0;
    }

    /**
     * Copies extra's keys into base in place, so keys in extra replace base keys of the same name.
     * A null on either side returns the other object.
     */
    private static JSONObject mergeJson(JSONObject base, JSONObject extra) {
        if (extra == null) {
            return base;
        }
        if (base == null) {
            return extra;
        }
        try {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                base.put(key, extra.get(key));
            }
        } catch (JSONException ignored) {
        }
        return base;
    }

    static String phaseName(int state) {
        switch (state) {
            case 0:
                return "IDLE";
            case 1:
                return "PENDING";
            case 2:
                return "SHOWING";
            case 3:
                return "DONE";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * "retry" gives 2 and "retryDeferred" gives 3. Any other trigger, such as "homeWait" or
     * "eightSec", gives 1.
     */
    static int toRetryCode(String trigger) {
        if ("retry".equals(trigger)) {
            return 2;
        }
        if ("retryDeferred".equals(trigger)) {
            return 3;
        }
        return 1;
    }

    /**
     * An unknown phase string gives 0.
     */
    private static int toPhaseCode(String phase) {
        if ("start".equals(phase)) {
            return 1;
        }
        if ("onConfigUpdated".equals(phase)) {
            return 2;
        }
        if ("warmupReady".equals(phase)) {
            return 3;
        }
        return 0;
    }
}
