/*
 * Checks that TopBanner attaches a FrameLayout to an activity's decor view, sized and offset by
 * the frame and transparent until show(). show() makes it opaque and slides it down from above,
 * settling within one second of looper time. remove() detaches it, can be called again, and leaves
 * getLayout() null. attach returns 0 on success and refuses a null, windowless or finishing
 * activity with its own codes.
 */
package com.qq.e.comm.plugin.adstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopBannerTest {
    public static class Page extends Activity {
    }

    /** An activity without a window, so there is no decor view to host the banner. */
    public static class NoWindow extends Activity {
        @Override
        public Window getWindow() {
            return null;
        }
    }

    /**
     * Width 300, height 90, left margin 10 and top margin 40, read back as "300x90+10+40".
     */
    private final BannerStyle.Frame frame = new BannerStyle.Frame(300, 90, 10, 40);

    @Test
    public void attachShowAndRemove() {
        Activity a = Robolectric.buildActivity(Page.class).setup().get();
        TopBanner banner = new TopBanner();
        assertEquals(0, banner.attach(a, frame));
        FrameLayout layout = banner.getLayout();
        assertSame(a.getWindow().getDecorView(), layout.getParent());
        assertEquals(0f, layout.getAlpha(), 0f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals("300x90+10+40", lp.width + "x" + lp.height + "+" + lp.leftMargin + "+" + lp.topMargin);

        banner.show();
        assertEquals(1f, layout.getAlpha(), 0f);
        // The slide starts more than the 40 px top margin above its place, so the banner begins
        // entirely above the window's top edge.
        assertTrue(layout.getTranslationY() < -40f);
        // One second of looper time lets the slide finish at translation 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, layout.getTranslationY(), 0f);

        banner.remove();
        assertNull(layout.getParent());
        // A second remove is harmless and drops the layout reference.
        banner.remove();
        assertNull(banner.getLayout());
    }

    @Test
    public void unusableActivityIsRefused() {
        TopBanner banner = new TopBanner();
        // A null activity gives 503, a missing window 504, and a finishing activity 503 again,
        // leaving nothing attached.
        assertEquals(503, banner.attach(null, frame));
        assertEquals(504, banner.attach(new NoWindow(), frame));
        Activity a = Robolectric.buildActivity(Page.class).setup().get();
        a.finish();
        assertEquals(503, banner.attach(a, frame));
        assertNull(banner.getLayout());
    }
}
