/*
 * Static dispatch entry points; each passes its arguments unchanged to pro.getVresult or
 * pro.getZresult under its own numeric id and returns nothing or that boolean.
 */
package com.qq.ads.comm.plugin;

import java.util.concurrent.atomic.AtomicInteger;

import yaq.pro;

public class Dispatcher {
    /**
     * Thread-safe counter that starts at zero and is visible to the whole package.
     */
    static final AtomicInteger requestCounter = new AtomicInteger();

    public static void dispatch(AdRequest request, AdCallback callback) {
        pro.getVresult(518, 1, request, callback);
    }

    private static boolean shouldSkip(AdRequest request) {
        return pro.getZresult(519, 1, request);
    }

    static void dispatchWith(RequestExecutor executor, AdRequest request, AdCallback callback) {
        pro.getVresult(520, 1, executor, request, callback);
    }

    public static void sendRequest(AdRequest request, AdCallback callback) {
        pro.getVresult(521, 1, request, callback);
    }
}
