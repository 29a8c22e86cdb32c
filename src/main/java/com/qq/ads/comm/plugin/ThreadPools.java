package com.qq.ads.comm.plugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one shared pool for background work.
 */
public final class ThreadPools {
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPools() {
    }
}
