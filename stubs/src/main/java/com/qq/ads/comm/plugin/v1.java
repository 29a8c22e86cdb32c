/*
 * Stand-in for the ad SDK's global state, not the real thing. It keeps the app id that the host
 * gives the SDK at its init (setAppId is the host's own call); v1.d().c().a() reads it back.
 */
package com.qq.ads.comm.plugin;

public final class v1 {
    private static final v1 INSTANCE = new v1();
    private volatile String appId;

    private v1() {
    }

    public static v1 d() {
        return INSTANCE;
    }

    /** The SDK's settings; here the same object. */
    public v1 c() {
        return this;
    }

    /** The app id given at init, or null. */
    public String a() {
        return appId;
    }

    /** The host's SDK init. */
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
