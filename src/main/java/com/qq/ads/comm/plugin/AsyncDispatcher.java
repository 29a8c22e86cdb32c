package com.qq.ads.comm.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper through one Handler.
 */
public final class AsyncDispatcher {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private AsyncDispatcher() {
    }

    public static void post(Runnable task) {
        HANDLER.post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        HANDLER.postDelayed(task, delayMs);
    }

    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }

    /** Queues like post; never runs the task inline. */
    public static void execute(Runnable task) {
        HANDLER.post(task);
    }
}
