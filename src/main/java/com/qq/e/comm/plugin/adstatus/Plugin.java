package com.qq.e.comm.plugin.adstatus;

import com.qq.ads.comm.plugin.PluginInfo;

/**
 * A plugin registered with ContextHolder under its info's id.
 */
public abstract class Plugin {
    public abstract PluginInfo getInfo();
}
