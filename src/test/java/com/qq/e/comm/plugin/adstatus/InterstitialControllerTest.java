/*
 * Runs the interstitial flow end to end on the Robolectric main looper and checks the reports in
 * order, in their event/code form. It covers the delay path and the home-page path, load errors
 * with retry, timeout and a tripped queue, and the ways a session ends. It also covers the daily
 * limit across two process starts on the same day. p80 gives the latest ad and lets a test hold,
 * release or close its answer.
 */
package com.qq.e.comm.plugin.adstatus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.qq.ads.comm.plugin.p80;
import com.qq.ads.comm.plugin.v1;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
    public static class HomeActivity extends Activity {
    }

    public static class OtherActivity extends Activity {
    }

    /**
     * Turns on aae, aaie and aaiqd with one skaacfg rule for the given pid and limit; more is
     * appended as it stands, so it must begin with a comma.
     */
    private static String settings(String pid, int limit, String more) {
        return "{\"aae\":1,\"aaie\":1,\"aaiqd\":1,\"skaacfg\":\"[{\\\"id\\\":3,\\\"pkg\\\":\\\"host\\\","
                + "\\\"type\\\":2,\\\"pid\\\":\\\"" + pid + "\\\",\\\"limit\\\":" + limit + "}]\"" + more + "}";
    }

    /** A new process of the host: settings, the SDK's app id, init, a ready tracker, the first resume. */
    private static void start(String settings) throws Exception {
        TestSupport.newProcess(settings);
        v1.d().setAppId("app");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, HomeActivity.class));
        ContextHolder.getInstance().init(app);
        // Reads the controller's private warmupBridge by reflection and waits at most 500 × 10 ms,
        // that is five seconds, for it to be ready.
        ActivityTracker bridge = (ActivityTracker) TestSupport.field(TestSupport.controller(), "warmupBridge")
                .get(TestSupport.controller());
        for (int i = 0; i < 500 && !bridge.isReady(); i++) {
            Thread.sleep(10); // the tracker is built on a background thread
        }
        ContextHolder.getInstance().notifyResume();
        idle(0);
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last() throws Exception {
        List<String> reports = TestSupport.reports();
        return reports.get(reports.size() - 1);
    }

    @Test
    public void delayPathLoadsShowsAndClosesByItself() throws Exception {
        // With aaiac 5, a shown ad closes by itself five seconds later, which is reported as 7/2.
        start(settings("p1", 0, ",\"aaiac\":5"));
        launch(HomeActivity.class);
        // Nothing beyond the start report at 900 ms; at 1000 ms the whole load-and-show run of
        // reports appears, one second after launch.
        idle(900);
        assertEquals(asList("1/0"), TestSupport.reports());
        idle(100);
        assertEquals(asList("1/0", "1/0", "2/0", "3/0", "4/0", "5/0"), TestSupport.reports());
        JSONObject shown = TestSupport.reportLines().get(4);
        // The fifth report is the show; its path is 2 because these settings know no home page.
        assertEquals(2, shown.getInt("path"));
        assertEquals("T1", shown.getString("tid"));
        idle(5000);
        assertEquals("7/2", last());
    }

    @Test
    public void homePathArmsOnlyWhileTheHomeActivityIsResumed() throws Exception {
        // aaihwl names HomeActivity as the home page, which selects path 1; aaihw is 500 ms.
        start(settings("p1", 0, ",\"aaihw\":500,\"aaihwl\":\"[\\\""
                + HomeActivity.class.getName() + "\\\"]\""));
        ActivityController<OtherActivity> other = launch(OtherActivity.class);
        // On path 1 any activity other than the home page gives 215.
        assertEquals(215, TestSupport.controller().checkDisplayGate(false, other.get()));
        idle(1000);
        other.pause();
        ActivityController<HomeActivity> home = launch(HomeActivity.class);
        // Resumed for 400 ms, less than aaihw, so the home page is not armed and only the start
        // report exists after a second.
        idle(400);
        home.pause();
        idle(1000);
        assertEquals(asList("1/0"), TestSupport.reports());
        home.resume();
        // Resumed for a full 500 ms, the home page arms the flow and the ad is shown.
        idle(500);
        assertEquals("5/0", last());
        JSONObject shown = TestSupport.reportLines().get(4);
        assertEquals(1, shown.getInt("path"));
        assertEquals(1, shown.getInt("hwl"));
        assertEquals(0, shown.getInt("hc"));
    }

    @Test
    public void loadErrorsRetryTimeOutAndTrip() throws Exception {
        // No placement: the SDK answers 5004, reported as 302 and retried after aaird seconds.
        start(settings("", 0, ",\"aaird\":1"));
        launch(HomeActivity.class);
        idle(1000);
        assertEquals(asList("1/0", "1/0", "2/0", "6/302"), TestSupport.reports());
        idle(1000);
        // The fifth report is the retry: event 1, tid T2 and src 2, one aaird second after the
        // error.
        JSONObject retry = TestSupport.reportLines().get(4);
        assertEquals(1, retry.getInt("event"));
        assertEquals("T2", retry.getString("tid"));
        assertEquals(2, retry.getInt("src"));

        // No answer within aairt seconds gives 303; the answer that comes as the timeout fires
        // is destroyed and reported as 305.
        start(settings("p1", 0, ",\"aairt\":1"));
        // Holds the SDK's answer so that it arrives only after the clock has passed aairt.
        p80.holdAnswers(true);
        launch(HomeActivity.class);
        idle(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        p80.latest().releaseAnswer();
        idle(0);
        // The late answer's 8/305 is reported before the timeout's 6/303, and the ad is not loaded
        // afterwards.
        assertEquals(asList("1/0", "1/0", "2/0", "8/305", "6/303"), TestSupport.reports());
        assertFalse(p80.latest().l());

        // A task that threw trips the queue, and the flow stops with 505.
        start(settings("p1", 0, ""));
        // Posted before launch; the task throws inside the guard, which trips the queue, so this
        // run has no 2/0 and ends with 6/505.
        TaskQueue.post(1, new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        launch(HomeActivity.class);
        idle(1000);
        assertEquals(asList("1/0", "1/0", "3/0", "6/505"), TestSupport.reports());
        assertTrue(TaskQueue.getInstance().isTripped());
    }

    @Test
    public void sessionEndsByUserCloseDestroyOrRuleChange() throws Exception {
        start(settings("p1", 0, ",\"aaiac\":0"));
        launch(HomeActivity.class);
        idle(1000);
        // With aaiac 0 the ad stays until the user closes it, which ends the session as 7/8.
        p80.latest().close();
        idle(0);
        assertEquals("7/8", last());

        start(settings("p1", 0, ",\"aaiac\":0,\"aaicc\":0"));
        ActivityController<HomeActivity> home = launch(HomeActivity.class);
        idle(1000);
        p80.latest().close();
        idle(0);
        // With aaicc 0 a user close does not end the session; destroying the activity does, as
        // 7/4.
        assertEquals("5/0", last());
        home.pause().stop().destroy();
        idle(0);
        assertEquals("7/4", last());

        start(settings("p1", 0, ",\"aaiac\":0"));
        launch(HomeActivity.class);
        idle(1000);
        // A new pid changes the rule; after scheduleResume the session ends as 7/7.
        com.qq.ads.comm.plugin.AppEnvironment.getInstance().setConfig(
                new JSONObject(settings("p2", 0, ",\"aaiac\":0")));
        ContextHolder.getInstance().scheduleResume();
        idle(0);
        assertEquals("7/7", last());

        start(settings("p1", 0, ",\"aaiac\":0"));
        launch(HomeActivity.class);
        idle(1000);
        // A config change with code 9 ends the session as 7/9.
        ContextHolder.getInstance().onConfigChanged(9);
        idle(0);
        assertEquals("7/9", last());
    }

    @Test
    public void dailyLimitStopsTheNextLoad() throws Exception {
        // Limit 1: the first start loads (4/0) and stores today's count. The second start on the
        // same day finds count 1 ≥ limit 1, so the frequency check gives 601, reported as 6/601.
        start(settings("p1", 1, ""));
        launch(HomeActivity.class);
        idle(1000);
        assertTrue(TestSupport.reports().contains("4/0"));
        start(settings("p1", 1, ""));
        launch(HomeActivity.class);
        idle(1000);
        assertEquals("6/601", last());
    }
}
