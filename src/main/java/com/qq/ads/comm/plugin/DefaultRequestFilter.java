/*
 * Implements RequestFilter by passing itself, the request and, in the second overload, the
 * callback to pro.getZresult, and returns that boolean as the skip decision.
 */
package com.qq.ads.comm.plugin;

import yaq.pro;

class DefaultRequestFilter implements RequestFilter {
    @Override
    public boolean shouldSkip(AdRequest request) {
        return pro.getZresult(539, 0, this, request);
    }

    @Override
    public boolean shouldSkip(AdRequest request, AdCallback callback) {
        return pro.getZresult(540, 0, this, request, callback);
    }
}
