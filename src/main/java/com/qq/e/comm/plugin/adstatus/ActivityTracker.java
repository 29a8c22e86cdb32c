package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.qq.ads.comm.plugin.AsyncDispatcher;
import com.qq.ads.comm.plugin.FeatureGate;
import com.qq.ads.comm.plugin.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Activity 生命周期转发门面。
 *
 *  - 真实 helper(TaskTracker) 在后台线程构造，只构造一次。
 *  - 构造完成前到达的生命周期事件先进入有上限的队列缓冲；
 *    构造完成后在主线程重放并标记 ready。
 *  - isReady() 表示初始化流程已结束；runWhenReady 会等待该点再投递任务。
 *  - 任何异常不上抛。
 */
public final class ActivityTracker {
    private static final int MAX_PENDING_EVENTS = 32;

    private static final class PendingEvent {
        final int action;
        final Activity activity;
        final boolean hasBundle;

        PendingEvent(int action, Activity activity, boolean hasBundle) {
            this.action = action;
            this.activity = activity;
            this.hasBundle = hasBundle;
        }
    }

    private final AtomicBoolean reportSent = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);

    private final Object lock = new Object();
    private final List<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
    private volatile TaskTracker activeHelper;
    private volatile TaskTracker pendingHelper;
    private boolean overflowed;
    private Runnable readyTask;
    private volatile boolean ready;

    /**
     * 远程开关 aaihre 决定是否创建 helper，异常时默认创建。
     */
    private static boolean isHelperEnabled() {
        try {
            return AdConfig.isAaihreEnabled();
        } catch (Throwable ignore) {
            return true;
        }
    }

    /**
     * 将后台构造完成的 helper 切到 active。
     *
     * <p>按原顺序重放缓冲的生命周期事件（缓冲溢出时不重放，并以 1 通知 helper），
     * 然后标记 ready 并投递等待中的任务。</p>
     */
    private void activatePending() {
        int code = 0;
        TaskTracker helper;

        synchronized (lock) {
            helper = pendingHelper;
            // Only the first caller activates; both the posted task and a main-thread
            // currentHelper can reach here, and the later one returns.
            if (helper == null || activeHelper != null) return;

            pendingHelper = null;
            try {
                // 溢出时顺序不完整，不重放
                if (!overflowed) {
                    for (int index = 0; index < pendingEvents.size(); index++) {
                        replayEvent(helper, pendingEvents.get(index));
                    }
                } else {
                    code = 1;
                }
            } catch (Throwable ignore) {
            } finally {
                // This block runs even if a replay throws, so the helper becomes active, ready is
                // set and the waiting task is posted in every case.
                pendingEvents.clear();
                overflowed = false;
                activeHelper = helper;
                ready = true;
                dispatchReadyTask();
            }
        }

        if (helper != null) {
            // Called outside the lock; code is 0 after a full replay and 1 when buffered events
            // were dropped.
            helper.onDailyCheck(code);
        }
    }

    /**
     * 缓冲一个生命周期事件；超过上限时清空队列并标记溢出。
     */
    private void bufferEvent(int action, Activity activity, boolean hasBundle) {
        // Caller must hold lock; pendingEvents and overflowed are only touched under it.
        if (ready) return;
        if (overflowed) return;

        // The 33rd event clears the queue and sets overflowed; later events are ignored until
        // activation, which then passes code 1 to the helper instead of replaying.
        if (pendingEvents.size() >= MAX_PENDING_EVENTS) {
            overflowed = true;
            pendingEvents.clear();
            return;
        }

        pendingEvents.add(new PendingEvent(action, activity, hasBundle));
    }

    /**
     * 将一个缓冲事件按与直连路径相同的生命周期映射投递给刚构造完成的 helper。
     */
    private static void replayEvent(TaskTracker helper, PendingEvent event) {
        deliverEvent(helper, event.action, event.activity, event.hasBundle);
    }

    /**
     * 投递等待 ready 的任务（最多一个）。
     */
    private void dispatchReadyTask() {
        // Caller holds lock; readyTask is cleared so each task is posted at most once.
        Runnable task = readyTask;
        readyTask = null;
        if (task != null) {
            AsyncDispatcher.post(task);
        }
    }

    /**
     * 上报一次 helper 不可用（受远程开关 aaihrse 控制）。
     */
    private void reportUnavailable() {
        // At most one report per instance; the aaihrse switch is read when the task runs, not
        // here.
        if (!reportSent.compareAndSet(false, true)) return;
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!AdConfig.isAaihrseEnabled()) return;
                    final JSONObject args = new JSONObject();
                    args.put("avl", 1);
                    ReportHelper.report(7, 0, args);
                } catch (Throwable ignore) {
                }
            }
        });
    }

    /**
     * 不创建 helper 时清空缓冲、标记 ready 并投递等待中的任务。
     */
    private void markReadyWithoutHelper() {
        synchronized (lock) {
            // Buffered events are discarded, since no helper will receive them.
            pendingEvents.clear();
            overflowed = false;
            ready = true;
            dispatchReadyTask();
        }
    }

    /**
     * 懒初始化真实 helper：只执行一次，在后台线程构造。
     */
    public void init() {
        // Only the first call proceeds. With aaihre off, ready is set at once and every later
        // lifecycle event is dropped.
        if (!started.compareAndSet(false, true)) return;
        if (!isHelperEnabled()) {
            markReadyWithoutHelper();
            return;
        }
        try {
            ThreadPools.executor.execute(new Runnable() {
                @Override
                public void run() {
                    createHelperInBackground();
                }
            });
        } catch (Throwable t) {
            // 投递失败时直接标记 ready，避免等待者一直挂起
            markReadyWithoutHelper();
        }
    }

    /**
     * 后台线程执行：创建 helper，成功后投递 activatePending 完成激活。
     */
    private void createHelperInBackground() {
        TaskTracker tracker = null;
        try {
            tracker = createHelper();
        } catch (Throwable t) {
            reportUnavailable();
            tracker = null;
        }
        if (tracker == null) {
            markReadyWithoutHelper();
            return;
        }
        // Published under the lock, then activated through the dispatcher; a main-thread caller
        // may activate it sooner.
        synchronized (lock) {
            pendingHelper = tracker;
        }
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                activatePending();
            }
        });
    }

    /**
     * 构造 helper；需要 Application 上下文，拿不到时返回 null。
     */
    private TaskTracker createHelper() {
        if (!FeatureGate.isEnabled()) {
            return null;
        }
        Context context = ContextHolder.getInstance().getContext();
        // A disabled FeatureGate or a missing context returns null without a report; only a
        // non-Application context reports.
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            reportUnavailable();
            return null;
        }
        return new TaskTracker((Application) appContext);
    }

    /**
     * 取 active helper。仅当 pending 且当前在主线程时立即激活，
     * 其余时候可能返回 null。
     */
    private TaskTracker currentHelper() {
        TaskTracker active = activeHelper;
        // Off the main thread the posted activatePending is left to do the work, so callers there
        // may see null until it runs.
        if (active == null && pendingHelper != null
                && Looper.myLooper() == Looper.getMainLooper()) {
            activatePending();
            active = activeHelper;
        }
        return active;
    }

    /** ready 后投递任务；未 ready 时暂存，只保留最后一个。 */
    public void runWhenReady(Runnable task) {
        currentHelper();
        synchronized (lock) {
            if (!ready) {
                // Replaces any earlier pending task, so only the last one registered before ready
                // runs. The ready check is under the lock so activation cannot dispatch between
                // the check and the store.
                readyTask = task;
                return;
            }
        }
        AsyncDispatcher.post(task);
    }

    public boolean isReady() {
        currentHelper();
        return ready;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Action codes 0 to 5 run from created through destroyed; only create carries whether
        // saved state existed.
        dispatchEvent(0, activity, savedInstanceState != null);
    }

    public void onActivityStarted(Activity activity) {
        dispatchEvent(1, activity, false);
    }

    public void onActivityResumed(Activity activity) {
        dispatchEvent(2, activity, false);
    }

    public void onActivityPaused(Activity activity) {
        dispatchEvent(3, activity, false);
    }

    public void onActivityStopped(Activity activity) {
        dispatchEvent(4, activity, false);
    }

    public void onActivityDestroyed(Activity activity) {
        dispatchEvent(5, activity, false);
    }

    private void dispatchEvent(int action, Activity activity, boolean hasBundle) {
        if (activity == null) return;
        try {
            TaskTracker helper = currentHelper();
            if (helper == null) {
                // 已 ready 但没有 helper 时丢弃事件
                if (ready) return;
                synchronized (lock) {
                    // Re-read under the lock, since activation may have finished after the
                    // unlocked read. Because activatePending replays while holding the same lock,
                    // an event arriving mid-replay waits and is then delivered directly after the
                    // buffered ones, keeping order.
                    helper = activeHelper;
                    if (helper == null) {
                        bufferEvent(action, activity, hasBundle);
                        return;
                    }
                }
            }
            deliverEvent(helper, action, activity, hasBundle);
        } catch (Throwable t) {
        }
    }

    private static void deliverEvent(TaskTracker helper, int action,
                                     Activity activity, boolean hasBundle) {
        switch (action) {
            case 0:
                helper.onActivityLaunch(activity, hasBundle);
                break;
            case 1:
                helper.onActivityStarted(activity);
                break;
            case 2:
                helper.onActivityResumed(activity);
                break;
            case 3:
                helper.onActivityPaused(activity);
                break;
            case 4:
                helper.onActivityStopped(activity);
                break;
            case 5:
                helper.onActivityDestroyed(activity);
                break;
            default:
                break;
        }
    }

    /** aaihwl 列表在 helper 中首个命中项的位置；helper 未就绪时列表为空返回 -2，否则 -1。 */
    public int getHostListIndex() {
        try {
            TaskTracker helper = currentHelper();
            if (helper != null) {
                return helper.recentMatchIndex();
            }
            List<String> hosts = AdConfig.getHostList();
            // -2 when aaihwl gives an empty list; a null list from malformed JSON, or any other
            // case, gives -1.
            if (hosts != null && hosts.isEmpty()) {
                return -2;
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** helper 推断的主页，取不到时用备用值；helper 未就绪时返回 null。 */
    public String getHome() {
        try {
            TaskTracker helper = currentHelper();
            if (helper == null) {
                return null;
            }
            String ident = null;
            try {
                ident = helper.currentHome();
            } catch (Throwable ignore) {
                // 取不到时走备用值
            }
            // The fallback is used both when currentHome returns null and when it throws.
            if (ident == null) {
                ident = helper.candidateHome();
            }
            return ident;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 按类名读取 helper 给出的等级；helper 未就绪或名称为空时返回 -1。 */
    public int getLevel(String name) {
        try {
            TaskTracker helper = currentHelper();
            if (helper == null || name == null || name.length() == 0) {
                return -1;
            }
            return helper.levelOf(name);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** helper 结果的置信度码，helper 未就绪时返回 0。 */
    public int getQualityCode() {
        try {
            TaskTracker helper = currentHelper();
            if (helper == null) {
                return 0;
            }
            return helper.currentQualityCode();
        } catch (Throwable t) {
            return 0;
        }
    }
}
