/*
 * Process-wide singleton that starts and steers the ad-status feature. init stores the application
 * context once and, on task queue 1, prepares the background queue and, if ConfigManager reports
 * the feature enabled, registers activity lifecycle callbacks, refreshes the rules, registers a
 * StatusPlugin and warms up the InterstitialController. Activity lifecycle events go to
 * ResumedActivityTracker and to the controller, and exceptions from the controller are swallowed.
 * notifyResume and notifyPause each act at most once, because their started and stopped flags are
 * only ever set here.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.qq.ads.comm.plugin.AsyncDispatcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ContextHolder {
  private static final ContextHolder INSTANCE = new ContextHolder();
  private volatile Context appContext;
  /**
   * Keyed by each plugin's info id; putIfAbsent keeps the first plugin registered under an id.
   */
  private final ConcurrentHashMap<Integer, Plugin> plugins = new ConcurrentHashMap<>();
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private final AtomicBoolean started = new AtomicBoolean(false);
  private final AtomicBoolean stopped = new AtomicBoolean(false);
  private final AtomicBoolean lifecycleRegistered = new AtomicBoolean(false);
  private final ResumedActivityTracker activityTracker = ResumedActivityTracker.getInstance();
  private final InterstitialController pageManager = new InterstitialController();

  private ContextHolder() {
  }

  public static ContextHolder getInstance() {
    return INSTANCE;
  }

  private void releaseAll() {
    this.activityTracker.stopTracking();
    this.pageManager.dismiss();
  }

  /**
   * Hops through AsyncDispatcher and then task queue 1, and checks initialized only when the task
   * runs, so a call made before init is dropped.
   */
  public void scheduleResume() {
    AsyncDispatcher.post(new Runnable() {
      public void run() {
        TaskQueue.execute(1, new Runnable() {
          public void run() {
            if (ContextHolder.this.initialized.get()) {
              ContextHolder.this.refresh(false);
            }

          }
        });
      }
    });
  }

  /**
   * Only the first pause after init is acted on, and it pauses the plugin with id 2, if one has
   * been registered.
   */
  public void notifyPause() {
    if (this.initialized.get()) {
      if (this.stopped.compareAndSet(false, true)) {
        TaskQueue.execute(1, new Runnable() {
          public void run() {
            StatusPlugin plugin = ContextHolder.this.getPlugin(2);
            if (plugin != null) {
              plugin.pause();
            }

          }
        });
      }
    }
  }

  /**
   * Only the first resume after init triggers refresh(true), which starts activity tracking and
   * the interstitial controller.
   */
  public void notifyResume() {
    if (this.initialized.get()) {
      if (this.started.compareAndSet(false, true)) {
        AsyncDispatcher.post(new Runnable() {
          public void run() {
            TaskQueue.execute(1, new Runnable() {
              public void run() {
                ContextHolder.this.refresh(true);
              }
            });
          }
        });
      }
    }
  }

  public void onConfigChanged(int configChangeTo) {
    this.activityTracker.updateConfig(configChangeTo);
    this.pageManager.notifyResult(configChangeTo);
  }

  public Context getContext() {
    return this.appContext;
  }

  public void onActivityStarted(Activity activity) {
    try {
      this.pageManager.onStart(activity);
    } catch (Throwable ignored) {}

  }

  public void onActivityResumed(Activity activity) {
    this.activityTracker.onResumed(activity);

    try {
      this.pageManager.onResume(activity);
    } catch (Throwable ignored) {}

  }

  public void onActivityPaused(Activity activity) {
    this.activityTracker.onPaused(activity);

    try {
      this.pageManager.onPause(activity);
    } catch (Throwable ignored) {}

  }

  /**
   * The plain read skips work cheaply, and the compareAndSet makes registration happen once even
   * when two threads race. If the context is not an Application, the flag stays false and a later
   * call retries.
   */
  private void registerLifecycleCallbacks() {
    if (!this.lifecycleRegistered.get()) {
      if (this.appContext instanceof Application
          && this.lifecycleRegistered.compareAndSet(false, true)) {
        ((Application) this.appContext).registerActivityLifecycleCallbacks(ActivityLifecycleDispatcher.getInstance());
      }

    }
  }

  public void init(final Context context) {
    if (context == null) {
      return;
    }
    // A null context returns before the flag is set, so a later valid call can still initialise;
    // every call after the first successful one is ignored, even one that passes a different
    // context.
    if (this.initialized.compareAndSet(false, true)) {
      this.appContext = context.getApplicationContext();

      TaskQueue.execute(1, new Runnable() {
            public void run() {
              TaskQueue.background().prepare();
              // When the feature is disabled, only the background queue is prepared: no lifecycle
              // callbacks, no plugin and no warm-up.
              if (!ConfigManager.getInstance().isEnabled()) {
                return;
              }
              AsyncDispatcher.post(new Runnable() {
                    public void run() {
                      ContextHolder.this.registerLifecycleCallbacks();
                    }
                  });
              if (ConfigManager.getInstance().refresh()) {
                TaskQueue.background().restart();
              }

              // The plugin receives the context passed to init, not the stored application
              // context.
              StatusPlugin statusPlugin = StatusPlugin.create(context);
              ContextHolder.this.registerPlugin(statusPlugin);
              ContextHolder.this.pageManager.warmUp();

            }
          });
    }
  }

  /**
   * When the feature is disabled, only the non-resume path releases the tracker and controller.
   * When it is enabled, a resume starts tracking and tries to start the controller, while a
   * scheduled refresh resumes tracking and tells the controller the config changed.
   */
  private void refresh(boolean fromResume) {
    if (!ConfigManager.getInstance().isEnabled()) {
      if (!fromResume) {
        this.releaseAll();
      }

    } else {
      this.registerLifecycleCallbacks();
      if (ConfigManager.getInstance().refresh()) {
        TaskQueue.background().restart();
      }

      this.pageManager.warmUp();
      if (fromResume) {
        this.activityTracker.startTracking();
        this.pageManager.tryStart();
      } else {
        this.activityTracker.resumeTracking();
        this.pageManager.onConfigUpdated();
      }

    }
  }

  public void onActivityStopped(Activity activity) {
    try {
      this.pageManager.onStop(activity);
    } catch (Throwable ignored) {}

  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    try {
      this.pageManager.onCreate(activity, savedInstanceState);
    } catch (Throwable ignored) {}

  }

  public void onActivityDestroyed(Activity activity) {
    this.activityTracker.onDestroyed(activity);

    try {
      this.pageManager.onDestroy(activity);
    } catch (Throwable ignored) {}

  }

  public void registerPlugin(Plugin plugin) {
    if (plugin == null) {
      return;
    }
    this.plugins.putIfAbsent(plugin.getInfo().id, plugin);
  }

  /**
   * Unchecked cast that returns null when no plugin has that id; a plugin of the wrong type fails
   * with ClassCastException at the caller's assignment.
   */
  public <T extends Plugin> T getPlugin(int category) {
    return (T) this.plugins.get(category);
  }
}
