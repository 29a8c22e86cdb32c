/*
 * One stateless instance forwards the host's created, started, resumed, paused, stopped and
 * destroyed callbacks to the matching ContextHolder method. The tracking logic lives in
 * ContextHolder; this class only adapts the framework interface to it.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards the host's activity lifecycle callbacks to ContextHolder.
 */
final class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifecycleDispatcher INSTANCE = new ActivityLifecycleDispatcher();

    private ActivityLifecycleDispatcher() {
    }

    static ActivityLifecycleDispatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The framework calls these on the main thread, so ContextHolder receives them in
        // lifecycle order.
        ContextHolder.getInstance().onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ContextHolder.getInstance().onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ContextHolder.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ContextHolder.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ContextHolder.getInstance().onActivityStopped(activity);
    }

    /**
     * Saving instance state is not forwarded, and the bundle is left untouched.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ContextHolder.getInstance().onActivityDestroyed(activity);
    }
}
