package com.qq.ads.comm.plugin;

import android.os.Process;

/**
 * The base the delayed show counts from, in the elapsedRealtime time base.
 */
public final class ClockSource {
    private ClockSource() {
    }

    /** The process start, or 0 when unknown. */
    public static long currentTimeMillis() {
        long start = Process.getStartElapsedRealtime();
        return start > 0 ? start : 0L;
    }
}
