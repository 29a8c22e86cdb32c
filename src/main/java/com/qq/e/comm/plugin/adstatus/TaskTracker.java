/*
 * Infers which activity of the host app acts as its home page by watching activity lifecycle
 * callbacks inside tasks started from the launcher, then scoring the recorded tasks. The public
 * onActivity* entry points queue work through runTracked onto AsyncDispatcher. The handlers keep
 * per-instance ActivityRecords in memory and write page-level flags into the current TaskRecord,
 * which this process may change only while its hostProcess equals OWNER_ID. A new launcher launch,
 * a task change or a reopen seals the current record into a history of at most five, after which
 * updateResult derives a HomeResult from that history, locks it at HIGH confidence and unlocks it
 * after repeated contradictions. The whole TrackState is stored as JSON under one
 * SharedPreferences key whenever it changes, and findings go out through ReportHelper when the
 * config switch allows.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import com.qq.ads.comm.plugin.AsyncDispatcher;
import com.qq.ads.comm.plugin.FeatureGate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from currentResult, an AtomicReference read by currentHome and currentQualityCode, the
 * fields are plain and unsynchronized; the lifecycle handlers reach them only inside tasks handed
 * to AsyncDispatcher.
 */
final class TaskTracker {
    /** 单个任务最多保存的页面数。 */
    private static final int MAX_TRACKED_PAGES = 3;
    /** 单个任务最多保存的去重类名数。 */
    private static final int MAX_OBSERVED_CLASSES = 32;
    /** 页面可见时长达到该值（毫秒）后，才认为期间被遮挡的页面真正离开过前台。 */
    private static final int ATTEMPT_GAP_MS = 2000;
    /** 持久化所用的 SharedPreferences 名称。 */
    private static final String PREFS_NAME = "com.qq.e.a.cmm";
    /** 聚合记录在 SharedPreferences 中的键。 */
    private static final String PREF_RECORD = "ahr";

    /** 本进程的随机标识，用于判断当前任务记录是否由本进程创建。 */
    private static final String OWNER_ID = UUID.randomUUID().toString();

    /**
     * Set by deriveResult when more than one class qualifies at HIGH confidence; updateResult and
     * unlock then send a channel-4 report.
     */
    private boolean hasConflict;
    /**
     * Published copy of state.result for the read-only accessors; set in the constructor and again
     * only after sealTask moves a record into history.
     */
    private final AtomicReference<HomeResult> currentResult = new AtomicReference<>(HomeResult.unknown());
    /**
     * Weak keys let a collected activity drop out of this map; pruneRecords then removes the
     * matching id from liveRecords, startedIds and pendingVisits.
     */
    private final Map<Activity, ActivityRecord> activityRecords = new WeakHashMap<>();
    /**
     * The same records indexed by componentInstanceId, used for peer scans in markPending,
     * findSibling and hasNewerSibling that need no Activity reference.
     */
    private final Map<Long, ActivityRecord> liveRecords = new HashMap<>();
    /**
     * Ids between a start and a stop; a queued idle check moves the app to background only when
     * this set is empty.
     */
    private final Set<Long> startedIds = new HashSet<>();
    /**
     * Per covered page instance, the evidence collected within one foreground generation toward
     * promoteRecovered; cleared on going to background and on configuration changes.
     */
    private final Map<Long, PendingVisit> pendingVisits = new HashMap<>();
    /**
     * Class names whose page record waits for the recreated instance after a configuration change;
     * getOrCreateRecord consumes an entry when that class next gets a record.
     */
    private final Set<String> pendingResidentRecords = new HashSet<>();
    /**
     * Task id of the tracked task, or -1 until switchTask assigns one; getOrCreateRecord refuses
     * activities of any other task.
     */
    private int rootId = -1;
    /**
     * Starts at 1 and only grows, so a larger componentInstanceId always means a record created
     * later in this process, which hasNewerSibling relies on.
     */
    private long recordCounter = 1L;
    /**
     * Counts moves to background since the record began; pausedGeneration and
     * PendingVisit.generation are compared with it so evidence from an earlier foreground period
     * is ignored.
     */
    private int visitGeneration;
    /**
     * Bumped by each queued idle check, each start and clearAll; a queued idle check acts only if
     * the token still equals the one it captured.
     */
    private int checkToken;
    /**
     * True until an activity starts; switchTask reads it to tell a launch from background apart
     * from one made while the app is in front.
     */
    private boolean backgrounded;
    /**
     * Number of HIGH candidates found by the last deriveResult, 0 when history is too short, -1
     * before any derivation; reported as cand.
     */
    private int candidateCount;
    /**
     * Level of the home from the last HIGH derivation, or -1; currentLevelJson adds it to reports
     * only when it is not negative.
     */
    private int resultLevel;
    private final boolean enabled;
    /**
     * App version code at construction; restoreState discards a stored state written under another
     * version.
     */
    private final long hostVersion;
    /**
     * Qualified classes that resolve the MAIN/LAUNCHER intent for this package; shouldTrack
     * accepts launches of these classes only.
     */
    private final Set<String> launcherActivities;
    /**
     * Enabled activities declared for the application's default process; settledRoot uses it to
     * accept a single-page task, and the host-list helpers match against it.
     */
    private final Set<String> processActivities;
    private TrackState state;

    /**
     * The feature gate is read once. When it is off, both activity sets stay empty, no stored
     * state is loaded, and saveState and runTracked return early, so the tracker stays inert with
     * an unknown result.
     */
    TaskTracker(Application application) {
        boolean gate = false;
        visitGeneration = 0;
        checkToken = 0;
        backgrounded = true;
        candidateCount = -1;
        resultLevel = -1;
        try {
            // A failing gate check leaves the tracker disabled.
            gate = FeatureGate.isEnabled();
        } catch (Throwable ignored) {
        }
        enabled = gate;
        hostVersion = versionCodeOf(application);
        Set<String> launchers = Collections.emptySet();
        Set<String> processes = Collections.emptySet();
        if (gate) {
            launchers = Collections.unmodifiableSet(launcherActivitiesOf(application));
            processes = Collections.unmodifiableSet(processActivitiesOf(application));
        }
        launcherActivities = launchers;
        processActivities = processes;
        state = gate ? restoreState() : TrackState.create(hostVersion);
        currentResult.set(state.result);
    }

    /**
     * Rechecks every live activity of the tracked task for secondLifeVisit; it is posted after
     * each destroy because removing one activity can make a remaining one the task root, and this
     * catches it even if no resume follows.
     */
    private void checkLostPages() {
        if (!ownerCurrent()) {
            return;
        }
        // retainLive fills both lists in the same order, so index i pairs an activity with its own
        // record.
        List<Activity> retainedActivities = new ArrayList<>();
        List<ActivityRecord> retainedEntries = new ArrayList<>();
        retainLive(retainedActivities, retainedEntries);
        boolean changed = false;
        for (int i = 0; i < retainedActivities.size(); i++) {
            Activity activity = retainedActivities.get(i);
            ActivityRecord entry = retainedEntries.get(i);
            // Activities of another task are skipped, since only pages of the current TaskRecord
            // may be marked.
            if (entry.session != rootId) {
                continue;
            }
            PageRecord page = state.current.findPage(entry.component);
            if (page == null) {
                continue;
            }
            changed |= markSecondLife(page, activity);
        }
        if (changed) {
            saveState();
        }
    }

    /**
     * Builds the daily channel-7 finding from the stored result, the lock flag, history size and
     * the day's counters; onDailyCheck calls it before those counters are reset.
     */
    private void reportSnapshot() throws JSONException {
        HomeResult snapshot = state.result;
        Confidence confidence = snapshot == null ? Confidence.UNKNOWN : snapshot.getConfidence();
        Topology topology = snapshot == null ? Topology.UNKNOWN : snapshot.topology;
        JSONObject finding = new JSONObject();
        finding.put("conf", qualityCode(confidence));
        finding.put("topo", layoutCode(topology));
        finding.put("lock", state.resultLocked ? 1 : 0);
        String home = snapshot == null ? null : snapshot.getHome();
        if (home != null && home.length() > 0) {
            finding.put("home", home);
        }
        finding.put("hist", state.history.size());
        if (state.resultLocked) {
            // lv is the current level of the locked home, left out when safeLevel returns -1 for a
            // missing home or a failed computation.
            int locked = safeLevel(home);
            if (locked >= 0) {
                finding.put("lv", locked);
            }
        }
        // hld is 1 when some class is the second-life root of at least three history records.
        finding.put("hld", retainedRoot() != null ? 1 : 0);
        finding.put("act", AdConfig.getFeatureFlags());
        finding.put("rst", state.restarts);
        finding.put("nsp", state.counters.sessionsStarted);
        finding.put("nnt", state.counters.navToggles);
        finding.put("ndr", state.counters.drops);
        finding.put("ntc", state.counters.tasksChanged);
        finding.put("nsk", state.counters.skips);
        finding.put("nov", state.counters.overflows);
        // firstMatchIndex returns -2 only for an empty host list, and then hwl is left out; a null
        // list yields 0, which is reported.
        int hostListIndex = recentMatchIndex();
        if (hostListIndex != -2) {
            finding.put("hwl", hostListIndex);
        }
        ReportHelper.report(7, qualityCode(confidence), finding);
    }

    /**
     * Serializes the whole TrackState and writes it under one key. The revision is bumped before
     * serializing so each stored copy carries a higher count; any failure in serializing or
     * writing is swallowed, leaving the earlier stored copy in place.
     */
    private void saveState() {
        if (!enabled || state == null) {
            return;
        }
        try {
            state.revision++;
            String raw = state.toJson().toString();
            PrefsStore.update(PREFS_NAME, new PrefsStore.EditCallback() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PREF_RECORD, raw);
                }
            });
        } catch (Throwable e) {
        }
    }

    /** 所有页面都已 stop 后判定进入后台，开启新的可见代数。 */
    private void scheduleIdleCheck() {
        // Taking a fresh token makes any earlier queued check a no-op, and startRecord bumps it
        // too, so a start between this stop and the posted task keeps the app in foreground.
        final int token = ++checkToken;
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A started activity means the app never left the foreground, as when activity
                    // A stops after B has already started.
                    if (token != checkToken || !startedIds.isEmpty()) {
                        return;
                    }
                    // Only the first idle check after a foreground period advances the generation.
                    if (!backgrounded) {
                        backgrounded = true;
                        visitGeneration++;
                        // Clearing pending visits and every pausedGeneration keeps coverage seen
                        // before going to background from feeding markPending or promoteRecovered
                        // afterwards.
                        pendingVisits.clear();
                        for (ActivityRecord record : liveRecords.values()) {
                            record.pausedGeneration = -1;
                        }
                        // The first background of an owned task marks it completed, a condition
                        // settledRoot, quietRoot, detachedRoot and the verdict checks require.
                        if (ownerCurrent() && !state.current.completed) {
                            state.current.completed = true;
                            saveState();
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Like the other lifecycle entry points, ignores null and defers the handler to runTracked, so
     * nothing runs while the gate is off.
     */
    void onActivityStopped(final Activity activity) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                stopRecord(activity);
            }
        });
    }

    /**
     * Returns the first host-list entry that is also an activity of the app's process: with list
     * [X, Y] and only Y in processActivities, firstMatchIndex gives 2 and Y is returned; no match
     * (0) and an empty list (-2) both give null.
     */
    String candidateHome() {
        List<String> homes = AdConfig.getHostList();
        int matched = firstMatchIndex(homes, processActivities);
        return matched >= 1 ? homes.get(matched - 1) : null;
    }

    /**
     * The same 1-based position candidateHome uses, returned raw: 0 for no match or a null list,
     * -2 for an empty list.
     */
    int recentMatchIndex() {
        return firstMatchIndex(AdConfig.getHostList(), processActivities);
    }

    private void stopRecord(Activity activity) {
        // A stop of an activity without a record changes nothing and queues no idle check.
        ActivityRecord entry = activityRecords.get(activity);
        if (entry == null) {
            return;
        }
        entry.started = false;
        startedIds.remove(entry.componentInstanceId);
        scheduleIdleCheck();
    }

    /**
     * Sets isRoot for each resumed activity of the tracked task that is now task root; posted
     * after destroys because the task root can move to an activity that stays resumed.
     */
    private void markVisiblePages() {
        if (!ownerCurrent()) {
            return;
        }
        List<Activity> retainedActivities = new ArrayList<>();
        List<ActivityRecord> retainedEntries = new ArrayList<>();
        retainLive(retainedActivities, retainedEntries);
        boolean changed = false;
        for (int i = 0; i < retainedActivities.size(); i++) {
            Activity activity = retainedActivities.get(i);
            ActivityRecord entry = retainedEntries.get(i);
            if (!entry.resumed || entry.session != rootId) {
                continue;
            }
            PageRecord page = state.current.findPage(entry.component);
            if (page == null) {
                continue;
            }
            changed |= markRootSeen(page, activity);
        }
        if (changed) {
            saveState();
        }
    }

    /**
     * Only a HIGH result with a non-empty home is returned; with flag 1 set, a home whose level is
     * 1, 3 or 4 is also withheld, and that level is recomputed from the current history on every
     * call.
     */
    String currentHome() {
        HomeResult value = currentResult.get();
        if (value == null || !value.isTrusted()) {
            return null;
        }
        String candidate = value.getHome();
        if (hasFlag(1) && isBlockingCode(safeLevel(candidate))) {
            return null;
        }
        return candidate;
    }

    void onActivityDestroyed(final Activity activity) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                finishRecord(activity);
            }
        });
    }

    void onActivityPaused(final Activity activity) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                pauseRecord(activity);
            }
        });
    }

    void onActivityResumed(final Activity activity) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                resumeRecord(activity);
            }
        });
    }

    void onActivityStarted(final Activity activity) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                startRecord(activity);
            }
        });
    }

    /**
     * True when the same task holds a later-created, not destroyed record of a different class,
     * meaning a page opened after this one is still alive; records of the same class are skipped.
     */
    private boolean hasNewerSibling(ActivityRecord entry) {
        boolean found = false;
        for (ActivityRecord candidate : liveRecords.values()) {
            if (candidate.componentInstanceId <= entry.componentInstanceId || candidate.destroyed) {
                continue;
            }
            if (candidate.session != entry.session) {
                continue;
            }
            if (!entry.component.equals(candidate.component)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Loads the stored state, replacing a missing, unparsable or incompatible copy with a fresh
     * state whose restarts field holds why: 1 nothing stored, 3 other schema, 2 other app version,
     * 4 parse failure. A kept state has its history cut to the newest five records.
     */
    private TrackState restoreState() {
        String raw = PrefsStore.getString(PREFS_NAME, PREF_RECORD, null);
        if (raw == null || raw.length() == 0) {
            return freshState(1);
        }
        try {
            TrackState loaded = TrackState.fromJson(new JSONObject(raw));
            if (loaded.schema != TrackState.SCHEMA_VERSION) {
                return freshState(3);
            }
            if (loaded.hostVersion != hostVersion) {
                return freshState(2);
            }
            while (loaded.history.size() > 5) {
                loaded.history.remove(0);
            }
            return loaded;
        } catch (Throwable e) {
            return freshState(4);
        }
    }

    /**
     * Packs the date as year*10000 + month*100 + day so two days compare by equality; the month
     * gets one added because Calendar.MONTH counts from zero.
     */
    private static int todayKey() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        return calendar.get(Calendar.YEAR) * 10000
                + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private JSONObject currentLevelJson() {
        int level = resultLevel;
        if (level < 0) {
            return null;
        }
        return singleIntJson("lv", level);
    }

    /**
     * The first pass drops map entries that are destroyed or lost their key and forgets their ids;
     * the second removes any liveRecords id not seen in the first, which also covers records whose
     * activity was collected and vanished from the weak map unnoticed.
     */
    private void pruneRecords() {
        Set<Long> liveIds = new HashSet<>();
        Iterator<Map.Entry<Activity, ActivityRecord>> activityIterator = activityRecords.entrySet().iterator();
        while (activityIterator.hasNext()) {
            Map.Entry<Activity, ActivityRecord> entry = activityIterator.next();
            Activity activity = entry.getKey();
            ActivityRecord record = entry.getValue();
            if (activity == null || record == null || record.destroyed) {
                activityIterator.remove();
                if (record != null) {
                    forgetRecord(record.componentInstanceId);
                }
            } else {
                liveIds.add(record.componentInstanceId);
            }
        }
        Iterator<Map.Entry<Long, ActivityRecord>> liveIterator = liveRecords.entrySet().iterator();
        while (liveIterator.hasNext()) {
            Map.Entry<Long, ActivityRecord> entry = liveIterator.next();
            Long id = entry.getKey();
            if (id == null || !liveIds.contains(id)) {
                liveIterator.remove();
                if (id != null) {
                    startedIds.remove(id);
                    pendingVisits.remove(id);
                }
            }
        }
    }

    /**
     * restored goes to shouldTrack, which rejects restored launches, so only fresh launcher
     * intents can open a new task record.
     */
    void onActivityLaunch(final Activity activity, final boolean restored) {
        if (activity == null) {
            return;
        }
        runTracked(new Runnable() {
            @Override
            public void run() {
                trackLaunch(activity, restored);
            }
        });
    }

    /**
     * Returns the confidence code of the published result: 2 for HIGH, 1 for MEDIUM, 0 for unknown
     * or no result.
     */
    int currentQualityCode() {
        HomeResult value = currentResult.get();
        if (value == null) {
            return 0;
        }
        Confidence rank = value.getConfidence();
        return (rank == null ? Confidence.UNKNOWN : rank).code;
    }

    /**
     * Handles a destroy one of two ways: a configuration change keeps the page record for the
     * recreated instance, while a finishing activity marks its page finished and, if a later page
     * of another class is still alive, handed off. Only the instance whose id the page holds can
     * set these flags, so a stale duplicate of the same class changes nothing.
     */
    private void finishRecord(Activity activity) {
        ActivityRecord entry = activityRecords.get(activity);
        if (entry == null) {
            return;
        }
        TaskRecord reference = state.current;
        boolean changingConfig = isConfigChangingSafe(activity);
        boolean changed = false;
        if (changingConfig) {
            // A recreation breaks any coverage sequence, so pending evidence is dropped, as
            // pauseRecord does for the same case.
            pendingVisits.clear();
        } else if (isFinishingSafe(activity)) {
            PageRecord page = reference == null ? null : reference.findPage(entry.component);
            if (page != null && page.instanceId == entry.componentInstanceId && !page.finished) {
                page.finished = true;
                changed = true;
            }
            if (page != null
                    && page.instanceId == entry.componentInstanceId
                    && !page.handedOff
                    && hasNewerSibling(entry)) {
                page.handedOff = true;
                changed = true;
            }
        }
        if (changingConfig && reference != null) {
            PageRecord page = reference.findPage(entry.component);
            // 配置变化重建时，页面记录转交给同类的新实例；新实例尚未出现则等待其创建。
            if (page != null && page.instanceId == entry.componentInstanceId) {
                ActivityRecord sibling = findSibling(entry);
                if (sibling != null) {
                    page.instanceId = sibling.componentInstanceId;
                    changed = true;
                } else {
                    pendingResidentRecords.add(entry.component);
                }
            }
        }
        entry.destroyed = true;
        entry.resumed = false;
        entry.started = false;
        activityRecords.remove(activity);
        forgetRecord(entry.componentInstanceId);
        // Besides this record, pruneRecords also sweeps others whose activities were collected.
        pruneRecords();
        if (changed) {
            saveState();
        }
        // The destroyed activity may have been the last started one, so an idle check is queued.
        scheduleIdleCheck();
        // Both root checks run after this handler returns and are guarded separately, so a failure
        // in one does not skip the other.
        AsyncDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    markVisiblePages();
                } catch (Throwable e) {
                }
                try {
                    checkLostPages();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Measures how long this page stayed visible since its last resume; at ATTEMPT_GAP_MS or more,
     * every pending visit of this generation for another instance that markPending authorized gets
     * externalSeen. Example: resumed at 10000 ms and paused at 12500 ms gives 2500, enough; a
     * pause 1500 ms after resume leaves pending visits as they were.
     */
    private void pauseRecord(Activity activity) {
        ActivityRecord entry = activityRecords.get(activity);
        if (entry == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long since = entry.visibleSince;
        // visibleSince is 0 when the page has not been resumed since its record was created,
        // giving 0 ms; a negative clock difference is clamped to 0.
        long visibleFor = since > 0 ? Math.max(0L, now - since) : 0L;
        entry.resumed = false;
        entry.visibleSince = 0L;
        // Recording the generation lets markPending treat this page as covered when another page
        // resumes in the same foreground period.
        entry.pausedGeneration = visitGeneration;
        if (isConfigChangingSafe(activity)) {
            pendingVisits.clear();
            return;
        }
        if (visibleFor >= ATTEMPT_GAP_MS) {
            for (PendingVisit pending : pendingVisits.values()) {
                if (pending.generation == visitGeneration
                        && pending.componentInstanceId != entry.componentInstanceId
                        && pending.authorized) {
                    pending.externalSeen = true;
                }
            }
        }
    }

    /**
     * Returns -1 on failure, which shouldTrack treats as untrackable and which never equals an
     * assigned rootId taken from a tracked launch.
     */
    private static int taskIdOf(Activity activity) {
        try {
            return activity.getTaskId();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Sets secondLifeVisit once per page, when its activity is task root and not finishing; called
     * on resume and again after each destroy in the task.
     */
    private boolean markSecondLife(PageRecord page, Activity activity) {
        if (page.secondLifeVisit || isFinishingSafe(activity) || !isRootSafe(activity)) {
            return false;
        }
        page.secondLifeVisit = true;
        return true;
    }

    int levelOf(String className) {
        return safeLevel(className);
    }

    /**
     * Every lifecycle handler passes through here: nothing runs while disabled, and any Throwable
     * from a handler is swallowed so it never reaches the host's callback.
     */
    private void runTracked(Runnable task) {
        if (!enabled || task == null) {
            return;
        }
        AsyncDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Returns the record for an activity of the tracked task, creating it with the next instance
     * id. Returns null when this process does not own the current record, when the activity is in
     * another task, or when 24 records already exist.
     */
    private ActivityRecord getOrCreateRecord(Activity activity) {
        if (activity == null || !ownerCurrent()) {
            return null;
        }
        pruneRecords();
        int session = taskIdOf(activity);
        // An activity in another task marks the current record conflated, saved once; sealTask
        // later keeps such a record out of history.
        if (session != rootId) {
            TaskRecord reference = state.current;
            if (!reference.conflated) {
                reference.conflated = true;
                saveState();
            }
            return null;
        }
        ActivityRecord existing = activityRecords.get(activity);
        if (existing != null) {
            return existing;
        }
        if (activityRecords.size() >= 24) {
            return null;
        }
        ActivityRecord created = new ActivityRecord(
                recordCounter++, classNameOf(activity), session);
        activityRecords.put(activity, created);
        liveRecords.put(created.componentInstanceId, created);
        // A class left waiting after a configuration change hands its page record to this first
        // new instance of that class.
        if (pendingResidentRecords.remove(created.component)) {
            PageRecord page = state.current.findPage(created.component);
            if (page != null) {
                page.instanceId = created.componentInstanceId;
                saveState();
            }
        }
        return created;
    }

    private void startRecord(Activity activity) {
        ActivityRecord entry = getOrCreateRecord(activity);
        if (entry == null) {
            return;
        }
        entry.started = true;
        startedIds.add(entry.componentInstanceId);
        // Clearing backgrounded and bumping checkToken makes any idle check queued by an earlier
        // stop a no-op.
        backgrounded = false;
        checkToken++;
    }

    /**
     * Records the page (the first resume of a class appends it), then updates flags in fixed
     * order: returned for a page that had a successor and is resumed by its owning instance,
     * isRoot and secondLifeVisit if this activity is task root, rootReturn through
     * promoteRecovered, and last markPending marks other paused pages as covered. State is saved
     * once if any step changed it.
     */
    private void resumeRecord(Activity activity) {
        ActivityRecord entry = getOrCreateRecord(activity);
        if (entry == null) {
            return;
        }
        TaskRecord reference = state.current;
        if (reference == null) {
            return;
        }
        String component = entry.component;
        // isBlockedHome keeps an ad-like class from setting nextSeen on earlier pages.
        boolean changed = reference.recordPage(component, entry.componentInstanceId,
                isBlockedHome(component));
        entry.resumed = true;
        entry.visibleSince = SystemClock.elapsedRealtime();
        PageRecord page = reference.findPage(entry.component);
        if (page != null) {
            if (page.successor && entry.componentInstanceId == page.instanceId) {
                changed |= markReturned(page);
            }
            changed |= markRootSeen(page, activity);
            changed |= markSecondLife(page, activity);
            changed |= promoteRecovered(entry, activity, page);
        }
        // The non-short-circuit | makes markPending run even when changed is already true.
        if (markPending(entry) | changed) {
            saveState();
        }
    }

    /** 当前任务记录是否由本进程创建。 */
    private boolean ownerCurrent() {
        TrackState current = state;
        if (current != null) {
            TaskRecord reference = current.current;
            if (reference != null && OWNER_ID.equals(reference.hostProcess)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches task only for qualifying launcher launches; any launch in the tracked task under
     * this owner gets its record early, before its start and resume arrive.
     */
    private void trackLaunch(Activity activity, boolean restored) {
        if (activity == null) {
            return;
        }
        int session = taskIdOf(activity);
        if (shouldTrack(activity, restored)) {
            switchTask(activity, session);
        }
        if (ownerCurrent() && session == rootId) {
            getOrCreateRecord(activity);
        }
    }

    private static boolean isRootSafe(Activity activity) {
        try {
            return activity.isTaskRoot();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Decides whether a launch continues the current record or seals it. differentOwner means the
     * record came from another process; sessionChanged means a known task id differs; reopened
     * means same task, no live records, and the record already saw a resume. Example: a launch
     * into task 7 while rootId is 5 with live records marks the record conflated, seals it with
     * reason 2 (counted in tasksChanged instead of history) and starts a new record with rootId 7.
     */
    private void switchTask(Activity activity, int sessionId) {
        boolean wasBackground = backgrounded;
        TaskRecord reference = state.current;
        boolean owned = reference != null && OWNER_ID.equals(reference.hostProcess);
        boolean hasLive = !activityRecords.isEmpty();
        if (reference != null) {
            boolean differentOwner = !owned;
            boolean sessionChanged = owned
                    && rootId != -1
                    && rootId != sessionId;
            boolean reopened = owned
                    && rootId == sessionId
                    && !hasLive
                    && reference.sawResume;
            // With flag 8, an owned record whose task changed or reopened is kept instead of
            // sealed when the app was not in background yet nothing is tracked; a changed task id
            // is adopted and the skip counted.
            if (hasFlag(8)
                    && !differentOwner
                    && (sessionChanged || reopened)
                    && !wasBackground && !hasLive) {
                if (sessionChanged) {
                    rootId = sessionId;
                }
                state.counters.skips++;
                saveState();
                return;
            }
            if (sessionChanged && hasLive) {
                reference.conflated = true;
            }
            if (differentOwner || sessionChanged || reopened) {
                // 封存原因：1 非本进程记录，2 任务切换，3 重新启动
                sealTask(differentOwner ? 1 : sessionChanged ? 2 : 3, wasBackground);
                clearAll();
                reference = null;
            }
        }
        // A new record takes this launch's class as root component and restarts the generation
        // count; backgrounded stays true until the next start.
        if (reference == null) {
            state.current = TaskRecord.create(UUID.randomUUID().toString(),
                    OWNER_ID, classNameOf(activity));
            rootId = sessionId;
            visitGeneration = 0;
            backgrounded = true;
            saveState();
        } else if (rootId == -1) {
            rootId = sessionId;
        }
    }

    /**
     * Returns false on failure, so finishRecord then falls back to the finishing check.
     */
    private static boolean isConfigChangingSafe(Activity activity) {
        try {
            return activity.isChangingConfigurations();
        } catch (Throwable e) {
            return false;
        }
    }

    private String homeOnRecord(TaskRecord reference) {
        return settledRoot(reference, processActivities);
    }

    static boolean isBlockedHome(String className) {
        return AdDisplayChecker.isAdClassName(className);
    }

    /** 历史中至少三次出现的同一候选主页。 */
    String retainedRoot() {
        // Counts second-life roots in history order and returns the first class reaching three:
        // roots A, B, A, A return A at the fourth record, while A, B, A, B give null.
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < state.history.size(); i++) {
            String home = secondLifeRoot(state.history.get(i));
            if (home != null) {
                int count = 1;
                if (counts.containsKey(home)) {
                    count = 1 + counts.get(home);
                }
                counts.put(home, count);
                if (count >= 3) {
                    return home;
                }
            }
        }
        return null;
    }

    /**
     * Returns true on failure, so an unreadable activity is treated as finishing and never marks a
     * page root or second-life.
     */
    private static boolean isFinishingSafe(Activity activity) {
        try {
            return activity.isFinishing();
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Returns -1 for a null or empty name and when computeLevel throws, which isBlockingCode
     * treats as not blocking.
     */
    int safeLevel(String className) {
        if (className == null || className.length() == 0) {
            return -1;
        }
        try {
            return computeLevel(className);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Returns one argument unchanged when the other is null; otherwise copies both into a new
     * object, keys of second overriding those of first.
     */
    private static JSONObject mergeJson(JSONObject first, JSONObject second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        JSONObject merged = new JSONObject();
        try {
            copyKeys(merged, first);
            copyKeys(merged, second);
        } catch (JSONException ignored) {
        }
        return merged;
    }

    /**
     * Judges a sealed record against the locked result. A missing home contradicts, and a home
     * never seen contradicts once the record completed. For SINGLE_CONTAINER the home must equal
     * the record's settled root to support; otherwise a root-returned page, or a counted root page
     * not waiting on a successor, supports. An incomplete record is neutral; a completed one is
     * neutral only while the home page is unfinished, not waiting on a successor (or overflowed,
     * for SINGLE_CONTAINER) and counted.
     */
    private Verdict homeVerdict(TaskRecord reference, HomeResult snapshot) {
        String home = snapshot.getHome();
        if (home == null) {
            return Verdict.CONTRADICT;
        }
        PageRecord homeRecord = reference.findPage(home);
        if (homeRecord == null) {
            return reference.completed
                    ? Verdict.CONTRADICT : Verdict.NEUTRAL;
        }
        if (snapshot.topology == Topology.SINGLE_CONTAINER) {
            if (home.equals(homeOnRecord(reference))) {
                return Verdict.SUPPORT;
            }
            if (!reference.completed) {
                return Verdict.NEUTRAL;
            }
            if (!homeRecord.finished && !homeRecord.successor
                    && !reference.overflowed) {
                return Verdict.NEUTRAL;
            }
            return Verdict.CONTRADICT;
        }
        if (homeRecord.rootReturn
                || (homeRecord.isRoot
                && isPageCounted(reference, homeRecord)
                && !homeRecord.isPendingSuccessor())) {
            return Verdict.SUPPORT;
        }
        if (!reference.completed) {
            return Verdict.NEUTRAL;
        }
        if (!homeRecord.finished && !homeRecord.isPendingSuccessor()
                && isPageCounted(reference, homeRecord)) {
            return Verdict.NEUTRAL;
        }
        return Verdict.CONTRADICT;
    }

    /** 本页恢复时，同任务中在当前后台代数内暂停、仍存活的其它页面被视为被覆盖。 */
    private boolean markPending(ActivityRecord visitor) {
        if (!ownerCurrent()) {
            return false;
        }
        boolean changed = false;
        for (ActivityRecord peer : liveRecords.values()) {
            PageRecord page = state.current.findPage(peer.component);
            long id = peer.componentInstanceId;
            // A peer counts as covered only if it paused in this generation, is alive, not resumed
            // and in the tracked task; after a background its pausedGeneration is -1, so it is
            // ignored.
            if (id != visitor.componentInstanceId && !peer.destroyed && !peer.resumed
                    && peer.session == rootId && peer.pausedGeneration == visitGeneration
                    && page != null) {
                if (!page.successor) {
                    page.successor = true;
                    changed = true;
                }
                PendingVisit pending = pendingVisits.get(id);
                // An entry left from an older generation is replaced rather than reused.
                if (pending == null || pending.generation != visitGeneration) {
                    pending = new PendingVisit(peer.componentInstanceId, visitGeneration);
                    pendingVisits.put(peer.componentInstanceId, pending);
                }
                pending.authorized = true;
            }
        }
        return changed;
    }

    /**
     * Returns another live record of the same class in the same task, used to hand over the page
     * record during recreation.
     */
    private ActivityRecord findSibling(ActivityRecord entry) {
        for (ActivityRecord candidate : liveRecords.values()) {
            if (candidate.componentInstanceId != entry.componentInstanceId && !candidate.destroyed
                    && candidate.session == entry.session && candidate.component.equals(entry.component)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Collects only pairs whose key is still reachable and whose record is not destroyed, keeping
     * both lists aligned by index.
     */
    private void retainLive(List<Activity> activities, List<ActivityRecord> entries) {
        for (Map.Entry<Activity, ActivityRecord> entry : activityRecords.entrySet()) {
            Activity activity = entry.getKey();
            ActivityRecord record = entry.getValue();
            if (activity != null && record != null && !record.destroyed) {
                activities.add(activity);
                entries.add(record);
            }
        }
    }

    /**
     * Drops an id from every id-keyed structure; activityRecords is left to the caller or to
     * pruneRecords.
     */
    private void forgetRecord(long id) {
        liveRecords.remove(id);
        startedIds.remove(id);
        pendingVisits.remove(id);
    }

    /**
     * Derives from history, then adjusts: a HIGH result gets its level computed, and with flag 1 a
     * blocking level downgrades it to MEDIUM. With flag 4, any result short of HIGH is replaced by
     * the retained root at HIGH with SESSION_HOME topology when one exists. If a step throws, the
     * plain derivation is returned.
     */
    private HomeResult deriveLockedResult() {
        HomeResult derived = deriveResult(state.history);
        // Reset first so a result below HIGH never reports a level left from an earlier
        // derivation.
        resultLevel = -1;
        try {
            Confidence confidence = derived.getConfidence();
            HomeResult result;
            if (confidence == Confidence.HIGH) {
                resultLevel = computeLevel(derived.getHome());
                if (hasFlag(1) && isBlockingCode(resultLevel)) {
                    result = HomeResult.mediumResult(derived.getHome(), derived.topology);
                } else {
                    result = derived;
                }
            } else {
                result = derived;
            }
            if (hasFlag(4) && result.getConfidence() != Confidence.HIGH) {
                String retained = retainedRoot();
                if (retained != null) {
                    result = HomeResult.highResult(retained, Topology.SESSION_HOME);
                }
            }
            return result;
        } catch (Throwable e) {
            return derived;
        }
    }

    /**
     * Sets isRoot once, when the activity is task root and not finishing.
     */
    private boolean markRootSeen(PageRecord page, Activity activity) {
        if (!page.isRoot && !isFinishingSafe(activity) && isRootSafe(activity)) {
            page.isRoot = true;
            return true;
        }
        return false;
    }

    /**
     * Returns true only on the first change so callers save only when something changed.
     */
    private boolean markReturned(PageRecord page) {
        if (!page.returned) {
            page.returned = true;
            return true;
        }
        return false;
    }

    /** 被覆盖过且覆盖页已在前台停留足够久的页面，重新以任务根的身份回到前台。 */
    private boolean promoteRecovered(ActivityRecord entry, Activity activity, PageRecord page) {
        // The pending visit is removed whatever the outcome, so each covered stretch can promote
        // at most once.
        PendingVisit pending = pendingVisits.remove(entry.componentInstanceId);
        if (pending != null && pending.generation == visitGeneration && pending.authorized
                && pending.externalSeen && !page.rootReturn && !isFinishingSafe(activity)
                && isRootSafe(activity)) {
            page.rootReturn = true;
            page.isRoot = true;
            page.returned = true;
            return true;
        }
        return false;
    }

    /**
     * Returns the last page when the last unfinished root before it was left for a successor
     * without returning and every page between them finished. Example: A (root, unfinished,
     * successor, not returned), B finished, C last: the walk steps to B, passes it as finished,
     * reaches C's index and returns C; an unfinished B returns null.
     */
    private static String detachedRoot(TaskRecord sample) {
        if (sample.completed && !sample.overflowed && sample.pages.size() >= 2) {
            PageRecord tail = sample.pages.get(sample.pages.size() - 1);
            if (!tail.isRoot && !tail.finished && !tail.isPendingSuccessor()) {
                int rootIndex = -1;
                for (int i = 0; i < sample.pages.size() - 1; i++) {
                    PageRecord page = sample.pages.get(i);
                    if (page.isRoot && !page.finished) {
                        rootIndex = i;
                    }
                }
                if (rootIndex < 0) {
                    return null;
                }
                PageRecord root = sample.pages.get(rootIndex);
                if (root.successor && !root.returned) {
                    do {
                        rootIndex++;
                        if (rootIndex >= sample.pages.size() - 1) {
                            return tail.className;
                        }
                    } while (sample.pages.get(rootIndex).finished);
                    return null;
                }
            }
        }
        return null;
    }

    private void sealTask(int reason, boolean wasBackground) {
        TrackState current = state;
        TaskRecord reference = current.current;
        if (reference == null) {
            return;
        }
        current.current = null;
        boolean sawResume = reference.sawResume;
        // Only a record that saw a resume and stayed within one task joins history; any copy with
        // the same id is removed first, so a record sealed twice appears once.
        if (sawResume && !reference.conflated) {
            Iterator<TaskRecord> iterator = current.history.iterator();
            while (iterator.hasNext()) {
                if (reference.id.equals(iterator.next().id)) {
                    iterator.remove();
                }
            }
            state.history.add(reference);
            // Drops the oldest records so history holds at most five.
            while (state.history.size() > 5) {
                state.history.remove(0);
            }
            updateResult(reference, reason, wasBackground);
            currentResult.set(state.result);
            return;
        }
        // A discarded record is counted as a drop if it never saw a resume and as a task change if
        // it was conflated; both can apply.
        if (!sawResume) {
            current.counters.drops++;
        }
        if (reference.conflated) {
            current.counters.tasksChanged++;
        }
    }

    /**
     * True when a class was handed off in at least two version-1 history records and hand-offs are
     * more than half its nextSeen count: 2 hand-offs with 3 nextSeen gives 4 > 3, true; with 4
     * nextSeen, 4 > 4 is false.
     */
    boolean isFrequentHandOff(String className) {
        int handOffs = 0;
        int nextSeen = 0;
        for (int i = 0; i < state.history.size(); i++) {
            TaskRecord sample = state.history.get(i);
            // Only version-1 records count, the value TaskRecord.create sets; a record loaded
            // without a v field reads as 0 and is skipped.
            if (sample != null && sample.version == 1) {
                PageRecord page = sample.findPage(className);
                if (page != null) {
                    if (page.handedOff) {
                        handOffs++;
                    }
                    if (page.nextSeen) {
                        nextSeen++;
                    }
                }
            }
        }
        return handOffs >= 2 && handOffs * 2 > nextSeen;
    }

    /**
     * Returns the first page of a version-1 record that had a second-life visit, is not ad-like,
     * was not handed off in this record and is not a frequent hand-off across history.
     */
    String secondLifeRoot(TaskRecord reference) {
        if (reference != null && reference.version == 1) {
            for (int i = 0; i < reference.pages.size(); i++) {
                PageRecord page = reference.pages.get(i);
                if (page != null && !isBlockedHome(page.className) && !page.handedOff
                        && !isFrequentHandOff(page.className) && page.secondLifeVisit) {
                    return page.className;
                }
            }
        }
        return null;
    }

    /**
     * Forgets every in-memory activity record and the task id; bumping checkToken stops a queued
     * idle check from completing the new record.
     */
    private void clearAll() {
        activityRecords.clear();
        liveRecords.clear();
        startedIds.clear();
        pendingVisits.clear();
        pendingResidentRecords.clear();
        rootId = -1;
        visitGeneration = 0;
        checkToken++;
        backgrounded = true;
    }

    /** 累加溢出次数；跨天时先上报前一天的快照再清零计数。 */
    void onDailyCheck(int overflowCount) {
        try {
            if (overflowCount > 0) {
                state.counters.overflows += overflowCount;
            }
            int today = todayKey();
            // snapDay is 0 in a fresh state, so the first check after a reset always reports and
            // clears the counters.
            if (state.snapDay != today) {
                if (AdConfig.isAaihrseEnabled()) {
                    reportSnapshot();
                }
                state.snapDay = today;
                // restarts holds the reason of the last fresh state, so it is reported for one day
                // only.
                state.restarts = 0;
                state.counters.reset();
            }
            saveState();
        } catch (Throwable e) {
        }
    }

    /** 仅统计从桌面图标冷启动进入的启动页。 */
    private boolean shouldTrack(Activity activity, boolean restored) {
        // Rejects restored launches and unknown task ids, then requires a MAIN intent in the
        // LAUNCHER category with no data URI and no clip data items, and last the class must be a
        // resolved launcher activity.
        if (activity != null && !restored && taskIdOf(activity) != -1) {
            try {
                Intent intent = activity.getIntent();
                if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())
                        || !intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.getData() != null) {
                    return false;
                }
                ClipData clipData = intent.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    return false;
                }
            } catch (Throwable e) {
                return false;
            }
            return launcherActivities.contains(classNameOf(activity));
        }
        return false;
    }

    /**
     * With no lock, the result is rederived, locked if HIGH, and reported on channel 1, on channel
     * 2 for a new lock and on channel 4 if candidates conflicted. With a lock, flag 1 plus a
     * blocking level unlocks at once with reason 6. Otherwise baseline comes from homeVerdict and
     * resolved from judgeHome; a non-null resolved is used under flag 2 or a SESSION_HOME result.
     */
    private void updateResult(TaskRecord reference, int reason, boolean wasBackground) {
        JSONObject seal = new JSONObject();
        try {
            seal.put("seal", reason);
            seal.put("sbg", wasBackground ? 1 : 0);
        } catch (JSONException ignored) {
        }
        if (!state.resultLocked) {
            HomeResult previous = state.result;
            Confidence previousConfidence = previous == null ? Confidence.UNKNOWN : previous.getConfidence();
            state.result = deriveLockedResult();
            state.resultLocked = state.result.getConfidence() == Confidence.HIGH;
            state.mismatchCount = 0;
            reportStatus(1, state.result, state.resultLocked, 0, mergeJson(seal, currentLevelJson()));
            if (state.resultLocked && previousConfidence != Confidence.HIGH) {
                reportStatus(2, state.result, true, 0, mergeJson(singleIntJson("relock", 0), currentLevelJson()));
            }
            if (hasConflict) {
                reportStatus(4, state.result, state.resultLocked, 0, null);
            }
            return;
        }
        String home = state.result.getHome();
        if (hasFlag(1) && isBlockingCode(safeLevel(home))) {
            unlock(6, judgeHome(reference, home), seal);
            return;
        }
        Verdict baseline = homeVerdict(reference, state.result);
        Verdict resolved = judgeHome(reference, home);
        Verdict used;
        if (resolved != null && (hasFlag(2) || state.result.topology == Topology.SESSION_HOME)) {
            used = resolved;
        } else {
            used = baseline;
        }
        int reasonCode;
        // contradictReason gives 1 to 5 for a contradicting baseline; 7 marks a baseline that did
        // not contradict.
        if (baseline == Verdict.CONTRADICT) {
            reasonCode = contradictReason(reference, state.result);
        } else {
            reasonCode = 7;
        }
        // Support clears the mismatch streak and neutral leaves it; each contradiction adds one
        // and the third unlocks. Example: contradict, neutral, contradict reaches 2 and reports
        // channel 5; one more contradiction unlocks.
        if (used == Verdict.SUPPORT) {
            state.mismatchCount = 0;
            state.counters.sessionsStarted++;
        } else {
            if (used != Verdict.NEUTRAL) {
                int mismatches = ++state.mismatchCount;
                if (mismatches >= 3) {
                    unlock(reasonCode, resolved, seal);
                    return;
                }
                reportStatus(5, state.result, true, mismatches, verdictJson(reasonCode, resolved));
                return;
            }
            state.counters.navToggles++;
        }
        // A supported or neutral outcome still reports channel 5 when either verdict contradicted.
        if (baseline == Verdict.CONTRADICT || resolved == Verdict.CONTRADICT) {
            reportStatus(5, state.result, true, state.mismatchCount, verdictJson(reasonCode, resolved));
        }
    }

    /**
     * Uses the long version code from API 28 on and the int field below it; -1 on failure.
     */
    private static long versionCodeOf(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Throwable e) {
            return -1L;
        }
    }

    /**
     * Ranks a class from 0 to 4, first match wins: 4 ad-like, 3 frequent hand-off, 2 no retained
     * root yet, 1 another class is retained, 0 it is the retained root.
     */
    int computeLevel(String className) {
        if (isBlockedHome(className)) {
            return 4;
        }
        if (isFrequentHandOff(className)) {
            return 3;
        }
        String retained = retainedRoot();
        if (retained == null) {
            return 2;
        }
        return !className.equals(retained) ? 1 : 0;
    }

    /** 等级 1、3、4 视为不可信的主页。 */
    static boolean isBlockingCode(int code) {
        return code == 1 || code == 3 || code == 4;
    }

    /**
     * Returns null when checkHome throws; updateResult then falls back to the baseline verdict.
     */
    Verdict judgeHome(TaskRecord reference, String home) {
        try {
            return checkHome(reference, home);
        } catch (Throwable unavailable) {
            return null;
        }
    }

    /**
     * Keeps the reason in restarts so the next daily snapshot reports why state was reset.
     */
    private TrackState freshState(int reason) {
        TrackState created = TrackState.create(hostVersion);
        created.restarts = reason;
        return created;
    }

    /**
     * Queries MAIN/LAUNCHER activities of this package, skipping disabled entries; an alias
     * contributes its targetActivity, so the set holds real activity classes, the form classNameOf
     * returns.
     */
    private static Set<String> launcherActivitiesOf(Context context) {
        Set<String> result = new HashSet<>();
        if (context == null) return result;
        try {
            PackageManager pm = context.getPackageManager();
            Intent query = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> launchers = pm.queryIntentActivities(query, 0);
            if (launchers == null) return result;
            for (int i = 0; i < launchers.size(); i++) {
                ResolveInfo info = launchers.get(i);
                if (info == null || info.activityInfo == null
                        || !info.activityInfo.enabled
                        || info.activityInfo.applicationInfo == null
                        || !info.activityInfo.applicationInfo.enabled) {
                    continue;
                }
                String className = info.activityInfo.targetActivity;
                if (className == null) className = info.activityInfo.name;
                result.add(qualifiedName(info.activityInfo.packageName, className));
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Reports channel 3 with the old result and streak, then rederives with the lock and streak
     * cleared; relock 1 marks a lock regained right after an unlock, unlike 0 in updateResult.
     */
    private void unlock(int reason, Verdict resolved, JSONObject seal) {
        reportStatus(3, state.result, true, state.mismatchCount, verdictJson(reason, resolved));
        state.resultLocked = false;
        state.mismatchCount = 0;
        state.result = deriveLockedResult();
        state.resultLocked = state.result.getConfidence() == Confidence.HIGH;
        reportStatus(1, state.result, state.resultLocked, 0, mergeJson(seal, currentLevelJson()));
        if (state.resultLocked) {
            reportStatus(2, state.result, true, 0, mergeJson(singleIntJson("relock", 1), currentLevelJson()));
        }
        if (hasConflict) {
            reportStatus(4, state.result, state.resultLocked, 0, null);
        }
    }

    /**
     * Reason codes: 1 home missing or not in the record, 5 SINGLE_CONTAINER layout, 2 home page
     * finished, 3 home waiting on a successor, 4 any other case.
     */
    private static int contradictReason(TaskRecord reference, HomeResult snapshot) {
        String home = snapshot.getHome();
        PageRecord page;
        if (home == null) {
            page = null;
        } else {
            page = reference.findPage(home);
        }
        if (page == null) {
            return 1;
        }
        if (snapshot.topology == Topology.SINGLE_CONTAINER) {
            return 5;
        }
        if (page.finished) {
            return 2;
        }
        if (page.isPendingSuccessor()) {
            return 3;
        }
        return 4;
    }

    /**
     * Sends nothing unless the config switch is on; extra keys are copied last and can override
     * the standard fields.
     */
    private void reportStatus(int channel, HomeResult snapshot,
                              boolean locked, int mismatches, JSONObject extra) {
        try {
            if (!AdConfig.isAaihrseEnabled()) {
                return;
            }
            Confidence confidence = snapshot == null ? Confidence.UNKNOWN : snapshot.getConfidence();
            Topology topology = snapshot == null ? Topology.UNKNOWN : snapshot.topology;
            JSONObject finding = new JSONObject();
            finding.put("conf", qualityCode(confidence));
            finding.put("topo", layoutCode(topology));
            finding.put("cand", candidateCount);
            finding.put("hist", state.history.size());
            finding.put("mm", mismatches);
            finding.put("lock", locked ? 1 : 0);
            String home = snapshot == null ? null : snapshot.getHome();
            if (home != null && home.length() > 0) {
                finding.put("home", home);
            }
            if (extra != null) {
                copyKeys(finding, extra);
            }
            ReportHelper.report(channel, qualityCode(confidence), finding);
        } catch (Throwable ignored) {
        }
    }

    /**
     * rsn carries the reason, and vnew the resolved verdict code when judgeHome produced one.
     */
    private static JSONObject verdictJson(int reason, Verdict resolved) {
        JSONObject json = singleIntJson("rsn", reason);
        if (resolved != null) {
            try {
                json.put("vnew", verdictCode(resolved));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    private static JSONObject singleIntJson(String key, int value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Copies every key, overwriting values already in target.
     */
    private static void copyKeys(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private static int qualityCode(Confidence value) {
        Confidence actual = value == null ? Confidence.UNKNOWN : value;
        return actual.code;
    }

    private static int layoutCode(Topology value) {
        Topology actual = value == null ? Topology.UNKNOWN : value;
        return actual.code;
    }

    /** 根据至少三条历史任务推断主页及其置信度。 */
    private HomeResult deriveResult(List<TaskRecord> history) {
        // Reset before the size check, so a short history reports zero candidates and no conflict.
        candidateCount = 0;
        hasConflict = false;
        if (history == null || history.size() < 3) {
            return HomeResult.unknown();
        }
        Set<String> homeCandidates = processActivities == null
                ? Collections.<String>emptySet() : processActivities;
        Map<String, PageStats> stats = new HashMap<>();
        for (int i = 0; i < history.size(); i++) {
            TaskRecord sample = history.get(i);
            if (sample == null) {
                continue;
            }
            // Three per-record roots feed separate counts: a settled root, a lone root page, and a
            // page left on top after its root was covered.
            String completedHome = settledRoot(sample, homeCandidates);
            if (completedHome != null) {
                statsFor(stats, completedHome).homeCount++;
            }
            String quietHome = quietRoot(sample);
            if (quietHome != null) {
                statsFor(stats, quietHome).successorCount++;
            }
            String pendingHome = detachedRoot(sample);
            if (pendingHome != null) {
                statsFor(stats, pendingHome).rootCount++;
            }
            for (int j = 0; j < sample.pages.size(); j++) {
                PageRecord page = sample.pages.get(j);
                if (page == null || page.className == null
                        || page.className.length() == 0) {
                    continue;
                }
                PageStats value = statsFor(stats, page.className);
                value.pageCount++;
                if (page.isRoot) {
                    value.pageVisible++;
                }
                // Counted pages not waiting on a successor are settled; isRoot and rootReturn are
                // tallied only among them.
                if (isPageCounted(sample, page) && !page.isPendingSuccessor()) {
                    value.pageSettled++;
                    if (page.isRoot) {
                        value.settledVisible++;
                    }
                    if (page.rootReturn) {
                        value.settledRoot++;
                    }
                }
            }
        }

        Set<String> singleActivity = new LinkedHashSet<>();
        Set<String> singleContainerSettled = new LinkedHashSet<>();
        for (Map.Entry<String, PageStats> entry : stats.entrySet()) {
            String className = entry.getKey();
            PageStats value = entry.getValue();
            // A class that is the settled root of at least three records and never conflicts
            // elsewhere becomes a HIGH candidate reported with SINGLE_CONTAINER topology.
            if (value.homeCount >= 3
                    && countConflicts(history, className, homeCandidates) == 0) {
                singleActivity.add(className);
            }
            // A class settled in at least three records and promoted as root in at least two
            // becomes a HIGH candidate reported with MULTI_ACTIVITY topology.
            if (value.pageSettled >= 3
                    && value.settledRoot >= 2) {
                singleContainerSettled.add(className);
            }
        }

        Set<String> mixed = new LinkedHashSet<>();
        mixed.addAll(singleActivity);
        mixed.addAll(singleContainerSettled);
        candidateCount = mixed.size();
        // Exactly one HIGH candidate wins; two or more set hasConflict and give unknown; none
        // falls through to the MEDIUM rules.
        if (mixed.size() == 1) {
            String home = mixed.iterator().next();
            if (singleContainerSettled.contains(home)) {
                return HomeResult.multiActivity(home);
            }
            return HomeResult.singleContainer(home);
        }
        if (mixed.size() > 1) {
            hasConflict = true;
            return HomeResult.unknown();
        }

        Set<String> exposed = new LinkedHashSet<>();
        Set<String> nearMiss = new LinkedHashSet<>();
        Set<String> singleContainerCandidate = new LinkedHashSet<>();
        for (Map.Entry<String, PageStats> entry : stats.entrySet()) {
            PageStats value = entry.getValue();
            if (value.rootCount >= 3) {
                exposed.add(entry.getKey());
            }
            if (value.successorCount >= 3) {
                nearMiss.add(entry.getKey());
            }
            if (value.pageSettled >= 3
                    && value.settledVisible >= 2
                    && value.settledRoot == 1) {
                singleContainerCandidate.add(entry.getKey());
            }
        }
        Set<String> mediumMixed = new LinkedHashSet<>();
        mediumMixed.addAll(exposed);
        mediumMixed.addAll(nearMiss);
        mediumMixed.addAll(singleContainerCandidate);
        // MEDIUM also needs exactly one class across the three sets; no class, or more than one,
        // yields unknown.
        if (mediumMixed.size() != 1) {
            return HomeResult.unknown();
        }
        String home = mediumMixed.iterator().next();
        if (singleContainerCandidate.contains(home)) {
            return HomeResult.mediumMultiActivity(home);
        }
        return HomeResult.mediumSingleContainer(home);
    }

    /**
     * Returns the class left alone on top of a completed, non-overflowed record: the last page is
     * root and unfinished and every earlier page finished. A single-page record counts only when
     * the process declares exactly one activity and it is that page's class.
     */
    private static String settledRoot(TaskRecord sample, Set<String> homeCandidates) {
        if (!sample.completed || sample.overflowed || sample.pages.isEmpty()) {
            return null;
        }
        PageRecord tail = sample.pages.get(sample.pages.size() - 1);
        if (!tail.isRoot || tail.finished) {
            return null;
        }
        if (sample.pages.size() == 1) {
            return homeCandidates.size() == 1
                    && homeCandidates.contains(tail.className)
                    ? tail.className : null;
        }
        for (int i = 0; i < sample.pages.size() - 1; i++) {
            if (!sample.pages.get(i).finished) {
                return null;
            }
        }
        return tail.className;
    }

    /**
     * Returns the class of a completed, non-overflowed record holding one page that is root and
     * unfinished.
     */
    private static String quietRoot(TaskRecord sample) {
        if (!sample.completed || sample.overflowed || sample.pages.size() != 1) {
            return null;
        }
        PageRecord page = sample.pages.get(0);
        return page.isRoot && !page.finished ? page.className : null;
    }

    /**
     * Pages are numbered from 1: the first two always count, the third only as task root once
     * every earlier page finished, and no later index counts.
     */
    private static boolean isPageCounted(TaskRecord sample, PageRecord page) {
        if (page.index <= 2) {
            return true;
        }
        if (page.index != 3 || !page.isRoot) {
            return false;
        }
        for (int i = 0; i < sample.pages.size(); i++) {
            PageRecord previous = sample.pages.get(i);
            if (previous.index >= page.index) {
                break;
            }
            if (!previous.finished) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts completed records whose settled root is another class and where the home page is
     * missing, finished, had a successor, or the record overflowed.
     */
    private static int countConflicts(List<TaskRecord> history,
                                      String home,
                                      Set<String> homeCandidates) {
        int conflicts = 0;
        for (int i = 0; i < history.size(); i++) {
            TaskRecord sample = history.get(i);
            if (sample == null || !sample.completed) {
                continue;
            }
            String otherHome = settledRoot(sample, homeCandidates);
            if (home.equals(otherHome)) {
                continue;
            }
            PageRecord homeRecord = sample.findPage(home);
            if (homeRecord == null || homeRecord.finished || homeRecord.successor
                    || sample.overflowed) {
                conflicts++;
            }
        }
        return conflicts;
    }

    private static PageStats statsFor(Map<String, PageStats> stats, String className) {
        PageStats value = stats.get(className);
        if (value == null) {
            value = new PageStats();
            stats.put(className, value);
        }
        return value;
    }

    /** 按位检查下发的功能开关。 */
    private static boolean hasFlag(int flag) {
        return (flag & AdConfig.getFeatureFlags()) != 0;
    }

    /**
     * Neutral when the record has no second-life root; otherwise support only if that root is the
     * given home.
     */
    Verdict checkHome(TaskRecord reference, String home) {
        String current = secondLifeRoot(reference);
        if (current == null) {
            return Verdict.NEUTRAL;
        }
        return current.equals(home)
                ? Verdict.SUPPORT : Verdict.CONTRADICT;
    }

    /**
     * Maps SUPPORT to 0, NEUTRAL to 1 and everything else, including null, to 2.
     */
    static int verdictCode(Verdict value) {
        return value == Verdict.SUPPORT ? 0 : value == Verdict.NEUTRAL ? 1 : 2;
    }

    /** 返回第一个命中项从 1 开始的位置；无命中返回 0，列表为空返回 -2。 */
    static int firstMatchIndex(List<String> sites, Set<String> scope) {
        // A null list gives 0, the same as no match, unlike an empty list.
        if (sites == null) {
            return 0;
        }
        if (sites.isEmpty()) {
            return -2;
        }
        for (int i = 0; i < sites.size(); i++) {
            if (scope.contains(sites.get(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Collects enabled activities whose own or inherited process equals the application's process
     * name, falling back to the package name when that is empty; aliases map to their targets.
     */
    private static Set<String> processActivitiesOf(Context context) {
        Set<String> result = new HashSet<>();
        if (context == null) {
            return result;
        }
        try {
            String currentProcess = context.getApplicationInfo().processName;
            if (currentProcess == null || currentProcess.length() == 0) {
                currentProcess = context.getPackageName();
            }
            PackageInfo pkg = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pkg.activities == null) {
                return result;
            }
            for (int i = 0; i < pkg.activities.length; i++) {
                ActivityInfo info = pkg.activities[i];
                if (info == null || !info.enabled
                        || info.applicationInfo == null
                        || !info.applicationInfo.enabled) {
                    continue;
                }
                String processName = info.processName;
                if (processName == null || processName.length() == 0) {
                    processName = info.applicationInfo.processName;
                }
                if (!currentProcess.equals(processName)) {
                    continue;
                }
                String name = info.targetActivity;
                if (name == null) {
                    name = info.name;
                }
                result.add(qualifiedName(info.packageName, name));
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Expands manifest-style names: ".Main" in package p becomes "p.Main", "Main" also becomes
     * "p.Main", a dotted name is kept, and null becomes "".
     */
    private static String qualifiedName(String packageName, String name) {
        if (name == null) {
            return "";
        }
        if (name.startsWith(".")) {
            return packageName + name;
        }
        if (name.indexOf('.') < 0) {
            return packageName + "." + name;
        }
        return name;
    }

    /**
     * Returns "" on failure, which recordPage and findPage ignore.
     */
    private static String classNameOf(Activity activity) {
        try {
            return activity.getClass().getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * One tracked launcher task: the owning process id, its root class, flags set by the lifecycle
     * handlers, the classes seen and up to three page records in order of first resume.
     */
    static final class TaskRecord {
        String id;
        String hostProcess;
        String rootComponent;
        /**
         * Set on the first move to background while this record is owned.
         */
        boolean completed;
        /**
         * Set by any recordPage call; sealTask discards a record that never had one.
         */
        boolean sawResume;
        boolean overflowed;
        /**
         * Set when an activity of another task shows up during this record; such a record never
         * enters history.
         */
        boolean conflated;
        int version;
        final List<String> visitedComponents = new ArrayList<>();
        final List<PageRecord> pages = new ArrayList<>();

        static TaskRecord create(String id, String hostProcess, String rootComponent) {
            TaskRecord record = new TaskRecord();
            record.id = id;
            record.hostProcess = hostProcess;
            record.rootComponent = rootComponent;
            record.version = 1;
            return record;
        }

        /**
         * Returns true only when the class is new to this record; an empty name returns false but
         * still marks the record resumed.
         */
        boolean recordPage(String className, long instanceId, boolean blocked) {
            boolean changed = true;
            sawResume = true;
            if (className == null || className.length() == 0) {
                return false;
            }
            if (visitedComponents.contains(className)) {
                changed = false;
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    PageRecord previous = pages.get(i);
                    // Every earlier page of another class becomes a successor, and also nextSeen
                    // unless the new class is ad-like; resuming C after A and B marks both.
                    if (previous.className != null && !previous.className.equals(className)
                            && !previous.successor) {
                        previous.successor = true;
                    }
                    if (!blocked && previous.className != null
                            && !previous.className.equals(className)) {
                        previous.nextSeen = true;
                    }
                }
                if (visitedComponents.size() < MAX_OBSERVED_CLASSES) {
                    visitedComponents.add(className);
                } else {
                    overflowed = true;
                }
                if (pages.size() < MAX_TRACKED_PAGES) {
                    pages.add(new PageRecord(className, pages.size() + 1, instanceId));
                } else {
                    overflowed = true;
                }
            }
            return changed;
        }

        PageRecord findPage(String className) {
            if (className == null || className.length() == 0) {
                return null;
            }
            for (int i = 0; i < pages.size(); i++) {
                PageRecord page = pages.get(i);
                if (className.equals(page.className)) {
                    return page;
                }
            }
            return null;
        }

        /**
         * Stored keys differ from the field names, and fromJson reads the same keys, so both must
         * change together.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id == null ? "" : id);
            json.put("process", hostProcess == null ? "" : hostProcess);
            json.put("launcher", rootComponent == null ? "" : rootComponent);
            json.put("completedForeground", completed);
            json.put("sawResume", sawResume);
            json.put("sawFourth", overflowed);
            json.put("taskConflict", conflated);
            json.put("v", version);

            JSONArray observed = new JSONArray();
            for (int i = 0; i < visitedComponents.size(); i++) {
                observed.put(visitedComponents.get(i));
            }
            json.put("observed", observed);

            JSONArray array = new JSONArray();
            for (int i = 0; i < pages.size(); i++) {
                array.put(pages.get(i).toJson());
            }
            json.put("pages", array);
            return json;
        }

        /**
         * id is read with getString, so a record without one throws and restoreState starts fresh
         * with reason 4.
         */
        static TaskRecord fromJson(JSONObject json) throws JSONException {
            TaskRecord record = new TaskRecord();
            record.id = json.getString("id");
            record.hostProcess = json.optString("process", "");
            record.rootComponent = json.optString("launcher", "");
            record.completed = json.optBoolean("completedForeground", false);
            record.sawResume = json.optBoolean("sawResume", false);
            record.overflowed = json.optBoolean("sawFourth", false);
            record.conflated = json.optBoolean("taskConflict", false);
            record.version = json.optInt("v", 0);

            JSONArray observed = json.optJSONArray("observed");
            if (observed != null) {
                for (int i = 0; i < observed.length(); i++) {
                    String className = observed.optString(i, null);
                    if (className != null && className.length() > 0) {
                        record.visitedComponents.add(className);
                    }
                }
            }

            JSONArray array = json.optJSONArray("pages");
            if (array != null) {
                int limit = Math.min(array.length(), MAX_TRACKED_PAGES);
                for (int i = 0; i < limit; i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        record.pages.add(PageRecord.fromJson(item));
                    }
                }
            }
            return record;
        }

    }

    /**
     * Flags about one class within one task, set once and never cleared by the lifecycle handlers.
     */
    static final class PageRecord {
        boolean finished;
        boolean isRoot;
        boolean successor;
        boolean returned;
        boolean rootReturn;
        boolean handedOff;
        boolean nextSeen;
        boolean secondLifeVisit;
        String className;
        /**
         * Position from 1 in the record's page list, as isPageCounted expects.
         */
        int index;
        /**
         * Id of the instance that owns this page; -1 when stored without one, and ids restart with
         * each process, so matches hold within the owning process only.
         */
        long instanceId;

        PageRecord(String className, int index, long instanceId) {
            this.className = className;
            this.index = index;
            this.instanceId = instanceId;
        }

        /** 已有后继页面但尚未返回本页。 */
        boolean isPendingSuccessor() {
            return successor && !returned;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("class", className == null ? "" : className);
            json.put("index", index);
            json.put("trackedInstance", instanceId);
            json.put("finished", finished);
            json.put("root", isRoot);
            json.put("successor", successor);
            json.put("returned", returned);
            json.put("rootReturn", rootReturn);
            json.put("ho", handedOff);
            json.put("ns", nextSeen);
            json.put("rt2", secondLifeVisit);
            return json;
        }

        /**
         * class and index are required; any missing flag defaults to false.
         */
        static PageRecord fromJson(JSONObject json) throws JSONException {
            PageRecord page = new PageRecord(
                    json.getString("class"),
                    json.getInt("index"),
                    json.optLong("trackedInstance", -1L));
            page.finished = json.optBoolean("finished", false);
            page.isRoot = json.optBoolean("root", false);
            page.successor = json.optBoolean("successor", false);
            page.returned = json.optBoolean("returned", false);
            page.rootReturn = json.optBoolean("rootReturn", false);
            page.handedOff = json.optBoolean("ho", false);
            page.nextSeen = json.optBoolean("ns", false);
            page.secondLifeVisit = json.optBoolean("rt2", false);
            return page;
        }
    }

    /**
     * Per-class tallies across history built by deriveResult; the first two are gathered but no
     * rule reads them.
     */
    private static final class PageStats {
        int pageCount;
        int pageVisible;
        int pageSettled;
        int settledVisible;
        int settledRoot;
        int homeCount;
        int successorCount;
        int rootCount;
    }

    /**
     * In-memory state of one activity instance in the tracked task, never persisted.
     */
    private static final class ActivityRecord {
        boolean started;
        boolean resumed;
        boolean destroyed;
        long visibleSince;
        /**
         * -1 until the first pause and again after each move to background.
         */
        int pausedGeneration = -1;
        final long componentInstanceId;
        final String component;
        final int session;

        ActivityRecord(long componentInstanceId,
                       String component,
                       int session) {
            this.componentInstanceId = componentInstanceId;
            this.component = component;
            this.session = session;
        }
    }

    /**
     * Evidence that a covered page may return as task root: authorized by markPending when another
     * page resumed, externalSeen once a covering page stayed visible long enough.
     */
    private static final class PendingVisit {
        boolean authorized;
        boolean externalSeen;
        final long componentInstanceId;
        final int generation;

        PendingVisit(long componentInstanceId, int generation) {
            this.componentInstanceId = componentInstanceId;
            this.generation = generation;
        }
    }

    /**
     * Immutable home guess with confidence and topology; only a HIGH result with a non-empty home
     * counts as trusted.
     */
    static final class HomeResult {
        private final String home;
        private final Confidence confidence;
        final Topology topology;

        private HomeResult(String home, Confidence confidence, Topology topology) {
            this.home = home;
            this.confidence = confidence;
            this.topology = topology;
        }

        private static HomeResult multiActivity(String home) {
            return new HomeResult(home, Confidence.HIGH, Topology.MULTI_ACTIVITY);
        }

        private static HomeResult singleContainer(String home) {
            return new HomeResult(home, Confidence.HIGH, Topology.SINGLE_CONTAINER);
        }

        private static HomeResult mediumMultiActivity(String home) {
            return new HomeResult(home, Confidence.MEDIUM, Topology.MULTI_ACTIVITY);
        }

        private static HomeResult mediumSingleContainer(String home) {
            return new HomeResult(home, Confidence.MEDIUM, Topology.SINGLE_CONTAINER);
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("home", home == null ? JSONObject.NULL : home);
            json.put("confidence", confidence.name());
            json.put("topology", topology.name());
            return json;
        }

        private static HomeResult unknown() {
            return new HomeResult(null, Confidence.UNKNOWN, Topology.UNKNOWN);
        }

        Confidence getConfidence() {
            return confidence;
        }

        String getHome() {
            return home;
        }

        boolean isTrusted() {
            return confidence == Confidence.HIGH && home != null && home.length() > 0;
        }

        static HomeResult mediumResult(String home, Topology topology) {
            return new HomeResult(home, Confidence.MEDIUM, topology);
        }

        /**
         * Unknown names make valueOf throw and yield unknown, as does a stored result with UNKNOWN
         * confidence or no home.
         */
        private static HomeResult fromJson(JSONObject json) {
            if (json == null) {
                return unknown();
            }
            try {
                String home = json.isNull("home") ? null : json.optString("home", null);
                Confidence confidence = Confidence.fromName(json.optString(
                        "confidence", Confidence.UNKNOWN.name()));
                Topology topology = Topology.fromName(json.optString("topology", Topology.UNKNOWN.name()));
                if (confidence == Confidence.UNKNOWN || home == null || home.length() == 0) {
                    return unknown();
                }
                return new HomeResult(home, confidence, topology);
            } catch (Throwable e) {
                return unknown();
            }
        }

        static HomeResult highResult(String home, Topology topology) {
            return new HomeResult(home, Confidence.HIGH, topology);
        }
    }

    /**
     * code is the number reported as conf and returned by currentQualityCode.
     */
    enum Confidence {
        HIGH(2),
        MEDIUM(1),
        UNKNOWN(0);

        final int code;

        Confidence(int code) {
            this.code = code;
        }

        /**
         * Enum.valueOf throws on an unknown or null name; HomeResult.fromJson catches that.
         */
        public static Confidence fromName(String name) {
            return Enum.valueOf(Confidence.class, name);
        }
    }

    enum Topology {
        SINGLE_CONTAINER(1),
        MULTI_ACTIVITY(2),
        UNKNOWN(0),
        SESSION_HOME(3);

        final int code;

        Topology(int code) {
            this.code = code;
        }

        public static Topology fromName(String name) {
            return Enum.valueOf(Topology.class, name);
        }
    }

    /**
     * Outcome of checking one sealed record against the locked home.
     */
    private enum Verdict {
        SUPPORT,
        CONTRADICT,
        NEUTRAL
    }

    /**
     * Everything persisted under PREF_RECORD: the current record, up to five sealed records, the
     * result with its lock and mismatch streak, and daily counters.
     */
    private static final class TrackState {
        /**
         * restoreState discards a stored state of any other schema.
         */
        private static final int SCHEMA_VERSION = 2;

        int schema;
        long hostVersion;
        /**
         * Bumped on every save; nothing here reads it back except fromJson.
         */
        long revision;
        TaskRecord current;
        boolean resultLocked;
        int mismatchCount;
        /**
         * Date key of the last daily snapshot, in the todayKey form.
         */
        int snapDay;
        int restarts;
        final List<TaskRecord> history = new ArrayList<>();
        HomeResult result = HomeResult.unknown();
        final NavCounters counters = new NavCounters();

        static TrackState create(long hostVersion) {
            TrackState state = new TrackState();
            state.schema = SCHEMA_VERSION;
            state.hostVersion = hostVersion;
            return state;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("schema", schema);
            json.put("hostVersion", hostVersion);
            json.put("revision", revision);
            json.put("current", current == null ? JSONObject.NULL : current.toJson());

            JSONArray historyJson = new JSONArray();
            for (int i = 0; i < history.size(); i++) {
                historyJson.put(history.get(i).toJson());
            }
            json.put("history", historyJson);
            json.put("result", (result == null
                    ? HomeResult.unknown() : result).toJson());
            json.put("resultLocked", resultLocked);
            json.put("mismatchCount", mismatchCount);
            json.put("snapDay", snapDay);
            json.put("rst", restarts);
            json.put("cnt", counters.toJson());
            return json;
        }

        /**
         * A missing schema reads as -1, so restoreState discards such a copy.
         */
        static TrackState fromJson(JSONObject json) throws JSONException {
            TrackState state = new TrackState();
            state.schema = json.optInt("schema", -1);
            state.hostVersion = json.optLong("hostVersion", -1L);
            state.revision = json.optLong("revision", 0L);

            JSONObject currentJson = json.optJSONObject("current");
            if (currentJson != null) {
                state.current = TaskRecord.fromJson(currentJson);
            }

            JSONArray historyJson = json.optJSONArray("history");
            if (historyJson != null) {
                for (int i = 0; i < historyJson.length(); i++) {
                    JSONObject item = historyJson.optJSONObject(i);
                    if (item != null) {
                        state.history.add(TaskRecord.fromJson(item));
                    }
                }
            }
            state.result = HomeResult.fromJson(json.optJSONObject("result"));
            state.resultLocked = json.optBoolean("resultLocked", false);
            state.mismatchCount = json.optInt("mismatchCount", 0);
            state.snapDay = json.optInt("snapDay", 0);
            state.restarts = json.optInt("rst", 0);
            state.counters.loadFrom(json.optJSONObject("cnt"));
            return state;
        }
    }

    /**
     * Daily tallies: sessionsStarted counts supported seals, navToggles neutral seals, drops
     * records discarded without a resume, tasksChanged conflated records, skips flag-8 skips,
     * overflows amounts passed to onDailyCheck.
     */
    private static final class NavCounters {
        int sessionsStarted;
        int navToggles;
        int drops;
        int tasksChanged;
        int skips;
        int overflows;

        void reset() {
            sessionsStarted = 0;
            navToggles = 0;
            drops = 0;
            tasksChanged = 0;
            skips = 0;
            overflows = 0;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("nsp", sessionsStarted);
            json.put("nnt", navToggles);
            json.put("ndr", drops);
            json.put("ntc", tasksChanged);
            json.put("nsk", skips);
            json.put("nov", overflows);
            return json;
        }

        /**
         * A missing object keeps the zero counters; missing keys read as 0.
         */
        void loadFrom(JSONObject json) {
            if (json == null) {
                return;
            }
            sessionsStarted = json.optInt("nsp", 0);
            navToggles = json.optInt("nnt", 0);
            drops = json.optInt("ndr", 0);
            tasksChanged = json.optInt("ntc", 0);
            skips = json.optInt("nsk", 0);
            overflows = json.optInt("nov", 0);
        }
    }
}
