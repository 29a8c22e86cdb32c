package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the resumed activity of the host, weakly; it is the current activity only while tracking
 * is on, so one that resumed before tracking started is known once it starts.
 */
public final class ResumedActivityTracker {
    private static final ResumedActivityTracker INSTANCE = new ResumedActivityTracker();
    private volatile boolean tracking;
    private volatile WeakReference<Activity> resumed;

    private ResumedActivityTracker() {
    }

    public static ResumedActivityTracker getInstance() {
        return INSTANCE;
    }

    public void onResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    public void onPaused(Activity activity) {
        forget(activity);
    }

    public void onDestroyed(Activity activity) {
        forget(activity);
    }

    private void forget(Activity activity) {
        if (resumed != null && resumed.get() == activity) {
            resumed = null;
        }
    }

    public Activity currentActivity() {
        WeakReference<Activity> ref = resumed;
        return !tracking || ref == null ? null : ref.get();
    }

    public boolean isForeground() {
        return currentActivity() != null;
    }

    public void startTracking() {
        tracking = true;
    }

    public void resumeTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }

    /** The flow is being ended with this code, so tracking stops. */
    public void updateConfig(int code) {
        stopTracking();
    }
}
