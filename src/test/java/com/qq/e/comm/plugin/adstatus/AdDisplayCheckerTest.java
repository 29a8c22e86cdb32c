package com.qq.e.comm.plugin.adstatus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.qq.e.ads.SdkPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayCheckerTest {
    public static class Page extends Activity {
    }

    /** Matches the aacap prefix list set below. */
    public static class Listed extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("{\"aacap\":\"[\\\"" + Listed.class.getName() + "\\\"]\"}");
    }

    private static <T extends Activity> ActivityController<T> focused(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().windowFocusChanged(true);
    }

    @Test
    public void usableActivityGivesZero() {
        Activity a = focused(Page.class).get();
        assertEquals(0, AdDisplayChecker.getDisplayStatus(a));
        assertEquals(0, AdDisplayChecker.getRequestStatus(a));
    }

    @Test
    public void unusableActivitiesGiveTheirCodes() {
        assertEquals(201, AdDisplayChecker.getDisplayStatus(null));
        Activity a = focused(Page.class).get();
        ResumedActivityTracker.getInstance().startTracking();
        ResumedActivityTracker.getInstance().onResumed(a);
        assertEquals(202, AdDisplayChecker.getRequestStatus(null, 15));

        assertEquals(210, AdDisplayChecker.getDisplayStatus(focused(SdkPage.class).get(), 15));
        Activity listed = focused(Listed.class).get();
        assertEquals(214, AdDisplayChecker.getDisplayStatus(listed));
        assertEquals(-8, AdDisplayChecker.getRequestStatus(listed, 8));

        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(211, AdDisplayChecker.getDisplayStatus(a, 15));
        a.finish();
        assertEquals(203, AdDisplayChecker.getDisplayStatus(a));
    }

    @Test
    public void maskPassesFocusAndVisibility() {
        ActivityController<Page> c = focused(Page.class);
        Activity a = c.get();
        c.windowFocusChanged(false);
        assertEquals(206, AdDisplayChecker.getDisplayStatus(a));
        assertEquals(-2, AdDisplayChecker.getRequestStatus(a, 2));
        a.getWindow().getDecorView().setVisibility(View.GONE);
        assertEquals(216, AdDisplayChecker.getDisplayStatus(a, 2));
        assertEquals(206, AdDisplayChecker.getDisplayStatus(a, 4));
        assertEquals(-6, AdDisplayChecker.getRequestStatus(a, 6));
    }
}
