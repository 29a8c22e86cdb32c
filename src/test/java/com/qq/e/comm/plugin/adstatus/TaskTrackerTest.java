package com.qq.e.comm.plugin.adstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.qq.ads.comm.plugin.AppEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home-page inference, driven by the host's activity lifecycles through ActivityTracker. */
@RunWith(RobolectricTestRunner.class)
public class TaskTrackerTest {
    /** The host's launcher activity. */
    public static class HomeActivity extends Activity {
    }

    /** A second page the launcher opens. */
    public static class OtherActivity extends Activity {
    }

    private static final String HOME = HomeActivity.class.getName();
    private static final String OTHER = OtherActivity.class.getName();
    private Application app;
    private ActivityTracker tracker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        register(HomeActivity.class, true);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { tracker.onActivityCreated(a, b); }
            public void onActivityStarted(Activity a) { tracker.onActivityStarted(a); }
            public void onActivityResumed(Activity a) { tracker.onActivityResumed(a); }
            public void onActivityPaused(Activity a) { tracker.onActivityPaused(a); }
            public void onActivityStopped(Activity a) { tracker.onActivityStopped(a); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { tracker.onActivityDestroyed(a); }
        });
    }

    @Test
    public void coldStartsFromTheIconLockTheHomeAndANewProcessRestoresIt() throws Exception {
        newProcess("{\"aae\":1,\"aaihrse\":1}");
        start();
        for (int i = 0; i < 4; i++) {
            visit(false);
        }
        assertEquals(HOME, tracker.getHome());
        assertEquals(2, tracker.getQualityCode());
        assertEquals(0, tracker.getLevel(HOME));
        assertEquals(-2, tracker.getHostListIndex());
        // Three sealed tasks: the third derives HIGH, locks it and reports the relock too.
        assertEquals(Arrays.asList("7/0", "1/0", "1/0", "1/2", "2/2"), TestSupport.reports());
        assertEquals(HOME, last().getString("home"));

        JSONObject stored = new JSONObject(prefs().getString("ahr", null));
        newProcess("{\"aae\":1,\"aaihwl\":\"[\\\"com.example.Gone\\\"]\"}");
        start();
        assertEquals(HOME, tracker.getHome());
        assertEquals(2, tracker.getQualityCode());
        assertEquals(0, tracker.getHostListIndex());
        settings("{\"aae\":1,\"aaihwl\":\"[\\\"com.example.Gone\\\",\\\"" + HOME + "\\\"]\"}");
        assertEquals(2, tracker.getHostListIndex());

        // Another schema or host version: a fresh state, its restart reason in the day's snapshot.
        Object[][] cases = {{"schema", 1, 3}, {"hostVersion", stored.getLong("hostVersion") + 1, 2}};
        for (Object[] c : cases) {
            String changed = new JSONObject(stored.toString()).put((String) c[0], c[1]).toString();
            prefs().edit().putString("ahr", changed).commit();
            newProcess("{\"aae\":1,\"aaihrse\":1}");
            start();
            assertNull(tracker.getHome());
            assertEquals(0, tracker.getQualityCode());
            assertEquals(7, last().getInt("event"));
            assertEquals(c[2], last().getInt("rst"));
        }
    }

    @Test
    public void threeContradictingTasksUnlockALockedHome() throws Exception {
        newProcess("{\"aae\":1}");
        start();
        for (int i = 0; i < 4; i++) {
            visit(false);
        }
        assertEquals(HOME, tracker.getHome());
        assertTrue(TestSupport.reports().isEmpty());

        settings("{\"aae\":1,\"aaihrse\":1}");
        // The fourth task supports the home; three that leave it by back contradict it.
        for (int i = 0; i < 3; i++) {
            visit(true);
        }
        launch();
        assertEquals(Arrays.asList("5/2", "5/2", "3/2", "1/0"), TestSupport.reports());
        List<JSONObject> lines = TestSupport.reportLines();
        assertEquals(2, lines.get(1).getInt("mm"));
        assertEquals(5, lines.get(2).getInt("rsn"));
        assertNull(tracker.getHome());
        assertEquals(0, tracker.getQualityCode());
    }

    @Test
    public void moreThan32EventsBeforeActivationAreNotReplayedButCounted() throws Exception {
        newProcess("{\"aae\":1,\"aaihrse\":1}");
        ActivityController<HomeActivity> home = launch();
        for (int i = 0; i < 15; i++) {
            home.pause().resume();
        }
        start();
        // 33 events: the launch was dropped with the rest, so no task was opened.
        assertTrue(new JSONObject(prefs().getString("ahr", null)).isNull("current"));
        assertEquals(7, last().getInt("event"));
        assertEquals(1, last().getInt("nov"));
    }

    @Test
    public void fewTasksOrTwoCandidatesGiveNoHomeAndFallBackToTheHostList() throws Exception {
        register(OtherActivity.class, false);
        newProcess("{\"aae\":1,\"aaihrse\":1,\"aaihwl\":\"[\\\"com.example.Gone\\\",\\\""
                + OTHER + "\\\",\\\"" + HOME + "\\\"]\"}");
        start();
        for (int i = 0; i < 3; i++) {
            twoCandidateVisit();
        }
        // Two tasks sealed: too few.
        assertEquals(OTHER, tracker.getHome());
        assertEquals(0, tracker.getQualityCode());
        assertEquals(2, tracker.getHostListIndex());

        // The third makes Other the settled root and Home the returned-to root: a conflict.
        launch();
        assertEquals(Arrays.asList("7/0", "1/0", "1/0", "1/0", "4/0"), TestSupport.reports());
        assertEquals(2, last().getInt("cand"));
        assertEquals(OTHER, tracker.getHome());
        assertEquals(0, tracker.getQualityCode());
        settings("{\"aae\":1,\"aaihwl\":\"[\\\"com.example.Gone\\\"]\"}");
        assertNull(tracker.getHome());
        assertEquals(0, tracker.getHostListIndex());
    }

    /** Home opens Other, comes back as root after Other was seen a while, then hands over to it. */
    private void twoCandidateVisit() {
        ActivityController<HomeActivity> home = launch();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class);
        home.pause();
        other.setup();
        home.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        other.pause();
        home.restart().resume();
        other.stop();
        idle();
        home.get().finish();
        home.pause().stop().destroy();
        other.restart().resume().pause().stop();
        idle();
        other.destroy();
        idle();
    }

    /** One cold start from the icon, then the background; leaving by back finishes the page. */
    private void visit(boolean back) {
        ActivityController<HomeActivity> home = launch();
        if (back) {
            home.get().finish();
        }
        home.pause().stop();
        idle();
        home.destroy();
        idle();
    }

    private ActivityController<HomeActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, HomeActivity.class);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return home;
    }

    private void register(Class<? extends Activity> type, boolean launcher) throws Exception {
        ComponentName name = new ComponentName(app, type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        if (launcher) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
        }
    }

    private void newProcess(String settingsJson) throws Exception {
        TestSupport.newProcess(settingsJson);
        ContextHolder holder = ContextHolder.getInstance();
        TestSupport.field(holder, "appContext").set(holder, app);
        tracker = new ActivityTracker();
    }

    /** Builds the helper on the background pool and activates it on the main looper. */
    private void start() {
        tracker.init();
        // isReady() activates the helper here, on the main thread, once the pool has built it.
        while (!tracker.isReady()) {
            Thread.yield();
        }
        idle();
    }

    private static void settings(String json) throws Exception {
        AppEnvironment.getInstance().setConfig(new JSONObject(json));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.qq.e.a.cmm", 0);
    }

    private static JSONObject last() throws Exception {
        List<JSONObject> lines = TestSupport.reportLines();
        return lines.get(lines.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
