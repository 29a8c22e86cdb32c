package com.qq.e.comm.plugin.adstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {
    static final String RULES = "\"skaacfg\":\"[{\\\"id\\\":3,\\\"pkg\\\":\\\"host\\\",\\\"type\\\":2,"
            + "\\\"pid\\\":\\\"p1\\\",\\\"limit\\\":0}]\"";

    public static class HostActivity extends Activity {
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRegistersTheLifecycleAndFollowsTheResumedActivity() throws Exception {
        TestSupport.newProcess("{\"aae\":1,\"aaie\":1," + RULES + "}");
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder holder = ContextHolder.getInstance();
        holder.init(app);
        idle();
        // The callbacks reach ContextHolder only through the registered dispatcher. The host's
        // activity resumes before the host calls notifyResume, and is current once tracking starts.
        ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
        assertNull(ResumedActivityTracker.getInstance().currentActivity());
        holder.notifyResume();
        idle();
        assertSame(app, holder.getContext());
        assertEquals(3, ConfigManager.getInstance().getConfig(3).id);
        assertEquals(Arrays.asList("1/0"), TestSupport.reports());
        assertTrue(holder.getPlugin(2) instanceof StatusPlugin);
        assertSame(first.get(), ResumedActivityTracker.getInstance().currentActivity());
        first.pause();
        assertNull(ResumedActivityTracker.getInstance().currentActivity());

        holder.notifyPause();
        idle();
        first.resume();
        assertNull(ResumedActivityTracker.getInstance().currentActivity());
        // A pause while tracking is stopped still clears it.
        first.pause();

        holder.scheduleResume();
        idle();
        assertNull(ResumedActivityTracker.getInstance().currentActivity());
        first.resume();
        assertSame(first.get(), ResumedActivityTracker.getInstance().currentActivity());
    }

    @Test
    public void disabledFeatureRegistersNothing() throws Exception {
        TestSupport.newProcess("{\"aae\":0,\"aaie\":1," + RULES + "}");
        ContextHolder holder = ContextHolder.getInstance();
        holder.init(RuntimeEnvironment.getApplication());
        holder.notifyResume();
        idle();
        Robolectric.buildActivity(HostActivity.class).setup();
        assertNull(holder.getPlugin(2));
        assertNull(ConfigManager.getInstance().getConfig(3));
        assertNull(ResumedActivityTracker.getInstance().currentActivity());
        assertEquals(Collections.emptyList(), TestSupport.reports());
    }
}
