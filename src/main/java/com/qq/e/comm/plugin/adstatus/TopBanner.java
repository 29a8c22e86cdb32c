/*
 * Manages one overlay FrameLayout placed on an activity's decor view. attach builds it
 * transparent, non-clickable and hidden from accessibility at the size and margins in the config.
 * show makes it visible and slides it down, and remove cancels the animation, detaches it and
 * forgets the activity, which is held only weakly. show does nothing before a successful attach or
 * after remove.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public final class TopBanner {
    private WeakReference<Activity> activityRef;
    private FrameLayout layout;
    private int topOffset;

    /**
     * On API 21 and above, a cubic path with these control points is used; older devices fall back
     * to a plain decelerate curve.
     */
    private static Interpolator createInterpolator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(0.22f, 1f, 0.36f, 1f);
        }
        return new DecelerateInterpolator();
    }

    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public FrameLayout getLayout() {
        return layout;
    }

    /**
     * Each step is wrapped so a failure cannot stop the fields being cleared; a second call finds
     * layout null and only clears the fields again.
     */
    public void remove() {
        FrameLayout banner = layout;
        if (banner != null) {
            try {
                banner.animate().cancel();
            } catch (Throwable t) {
                // ignored
            }
            try {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != null) {
                    parent.removeView(banner);
                }
            } catch (Throwable t) {
            }
        }
        layout = null;
        activityRef = null;
    }

    public void show() {
        FrameLayout banner = layout;
        if (banner == null) {
            return;
        }
        banner.setAlpha(1f);
        // Undoes the accessibility hiding that attach applied, so the banner can be read once
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            banner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        animateIn(banner);
    }

    // returns 0 on success, 503 if the activity is unusable, 504 if the banner cannot be added
    public int attach(Activity activity, BannerStyle.Frame config) {
        // A finishing activity counts as unusable, as does a null one.
        if (activity == null || activity.isFinishing()) {
            return 503;
        }
        Window window = activity.getWindow();
        View decor = window == null ? null : window.getDecorView();
        // Covers both a missing window and a decor view that cannot take children.
        if (!(decor instanceof ViewGroup)) {
            return 504;
        }
        FrameLayout banner = new FrameLayout(activity);
        banner.setFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            banner.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Consumes the system window insets so the overlay's children are not padded
                    // for the status bar.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        banner.setAlpha(0f);
        banner.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            banner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // Width and height go straight into layout params, so they are pixels or the MATCH_PARENT
        // and WRAP_CONTENT constants.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(config.width, config.height);
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = config.left;
        params.topMargin = config.top;
        try {
            ((ViewGroup) decor).addView(banner, params);
        } catch (Throwable t) {
            return 504;
        }
        // The fields are set only after addView succeeds, so a failed attach returns 504 and
        // leaves them as they were.
        activityRef = new WeakReference<>(activity);
        layout = banner;
        topOffset = config.top;
        return 0;
    }

    /**
     * Starts the banner above its final spot by its top margin plus 90 dp and animates it to 0
     * over 500 ms. For example, with density 2 and a top of 100 px, the height is 180 px and the
     * start is -280 px, which puts a 90 dp banner just above the screen's top edge.
     */
    private void animateIn(FrameLayout banner) {
        float density = 1f;
        try {
            DisplayMetrics dm = banner.getResources().getDisplayMetrics();
            if (dm != null && dm.density > 0) {
                density = dm.density;
            }
        } catch (Throwable ignored) {
        }
        float height = 90f * density;
        banner.setTranslationY(-topOffset - height);
        banner.animate()
                .translationY(0f)
                .setDuration(500)
                .setInterpolator(createInterpolator())
                .start();
    }
}
