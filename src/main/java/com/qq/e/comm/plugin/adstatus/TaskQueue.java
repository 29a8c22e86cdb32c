package com.qq.e.comm.plugin.adstatus;

import android.os.Looper;
import android.util.Log;

import com.qq.ads.comm.plugin.AsyncDispatcher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The numbered task queues. Every task runs on the main looper; the queue number is only a label.
 * A task that throws is caught and trips the queue, which the flow then ends with 505.
 */
final class TaskQueue {
    private static final TaskQueue INSTANCE = new TaskQueue();
    private final AtomicBoolean tripped = new AtomicBoolean(false);

    private TaskQueue() {
    }

    static TaskQueue getInstance() {
        return INSTANCE;
    }

    static TaskQueue background() {
        return INSTANCE;
    }

    static void post(int queue, Runnable task) {
        AsyncDispatcher.post(guard(queue, task));
    }

    /** Runs the task at once on the main thread, else posts it. */
    static void execute(int queue, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guard(queue, task).run();
        } else {
            post(queue, task);
        }
    }

    private static Runnable guard(final int queue, final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    INSTANCE.tripped.set(true);
                    Log.w(AdConstants.LOG_TAG, "task of queue " + queue + " threw", t);
                }
            }
        };
    }

    boolean isTripped() {
        return tripped.get();
    }

    /** Makes the queue ready for a new process start: no trip is carried over. */
    void prepare() {
        tripped.set(false);
    }

    /** Clears the trip once the rules are active again. */
    void restart() {
        tripped.set(false);
    }
}
