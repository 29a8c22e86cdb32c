package com.qq.e.comm.plugin.adstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.ads.comm.plugin.p80;
import com.qq.ads.comm.plugin.v1;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimedAdLoaderTest {
    /** Records the callbacks in order. */
    static final class Rec implements TimedAdLoader.LoadListener {
        final List<String> calls = new ArrayList<>();
        TimedAdLoader.LoadedAd ad;

        @Override public void onLoaded(TimedAdLoader.LoadedAd ad) { this.ad = ad; calls.add("loaded"); }
        @Override public void onError(int code, int subCode) { calls.add(code + "/" + subCode); }
        @Override public void onClicked() { calls.add("click"); }
        @Override public void onVideoComplete() { calls.add("video"); }
        @Override public void onExposed() { calls.add("exposed"); }
        @Override public void onClosed() { calls.add("close"); }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("{}");
        setContext(true);
        v1.d().setAppId("app");
    }

    private static void setContext(boolean on) throws Exception {
        ContextHolder h = ContextHolder.getInstance();
        TestSupport.field(h, "appContext").set(h, on ? RuntimeEnvironment.getApplication() : null);
    }

    private static TimedAdLoader.Cancelable load(String placement, Rec rec) {
        RuleConfig rule = new RuleConfig();
        rule.adType = 2;
        rule.placementId = placement;
        return TimedAdLoader.load(TimedAdLoader.RequestContext.create(rule, "T1", 5, "{\"style\":1}"), rec);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadedAdIsDeliveredOnceAndEventsForwarded() {
        Rec rec = new Rec();
        load("P1", rec);
        idle(0);
        assertTrue(rec.ad.isValid());
        assertEquals("{\"style\":1}", String.valueOf(p80.latest().extra()));
        rec.ad.show(null);
        p80.latest().close();
        p80.latest().completeVideo();
        idle(10_000);
        assertEquals(Arrays.asList("loaded", "exposed", "click", "close", "video"), rec.calls);
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        Rec empty = new Rec();
        load("", empty);
        v1.d().setAppId(null);
        Rec noAppId = new Rec();
        load("P1", noAppId);
        v1.d().setAppId("app");
        setContext(false);
        Rec noContext = new Rec();
        load("P1", noContext);
        idle(10_000);
        assertEquals(Collections.singletonList("302/5004"), empty.calls);
        assertEquals(Collections.singletonList("301/-1"), noAppId.calls);
        assertEquals(Collections.singletonList("301/-1"), noContext.calls);
    }

    @Test
    public void timeoutLateResultAndCancel() throws Exception {
        p80.holdAnswers(true);
        Rec timedOut = new Rec();
        load("P1", timedOut);
        idle(4_999);
        assertTrue(timedOut.calls.isEmpty());
        idle(1);
        assertEquals(Collections.singletonList("303/-1"), timedOut.calls);

        Rec late = new Rec();
        load("P1", late);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        p80 ad = p80.latest();
        ad.releaseAnswer();
        idle(0);
        assertEquals(Collections.singletonList("303/-1"), late.calls);
        assertEquals(1, TestSupport.reportLines().get(0).getInt("style"));
        assertFalse(ad.l());

        p80.holdAnswers(false);
        Rec cancelled = new Rec();
        load("P1", cancelled).cancel();
        idle(10_000);
        assertTrue(cancelled.calls.isEmpty());
        assertFalse(p80.latest().l());
        // Only the late result was reported: the cancelled ad was destroyed before it answered.
        assertEquals(Collections.singletonList("8/305"), TestSupport.reports());
    }
}
