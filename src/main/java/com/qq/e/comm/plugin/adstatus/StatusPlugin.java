package com.qq.e.comm.plugin.adstatus;

import android.content.Context;

import com.qq.ads.comm.plugin.AppEnvironment;
import com.qq.ads.comm.plugin.PluginInfo;

/**
 * The status plugin, registered as plugin 2. Pausing it stops activity tracking.
 */
public final class StatusPlugin extends Plugin {
    private StatusPlugin() {
    }

    public static StatusPlugin create(Context context) {
        return new StatusPlugin();
    }

    @Override
    public PluginInfo getInfo() {
        return AppEnvironment.getInstance().getPluginInfo();
    }

    public void pause() {
        ResumedActivityTracker.getInstance().stopTracking();
    }
}
