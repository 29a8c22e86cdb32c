package com.qq.ads.comm.plugin;

/**
 * Decides whether a request is skipped; DefaultRequestFilter's answers are hidden behind pro.
 */
interface RequestFilter {
    boolean shouldSkip(AdRequest request);

    boolean shouldSkip(AdRequest request, AdCallback callback);
}
