package com.qq.e.comm.plugin.adstatus;

/**
 * Layout values of the top banner.
 */
public final class BannerStyle {
    private BannerStyle() {
    }

    /** Size and position of the banner in pixels. */
    public static final class Frame {
        public final int width;
        public final int height;
        public final int left;
        public final int top;

        public Frame(int width, int height, int left, int top) {
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
        }
    }
}
