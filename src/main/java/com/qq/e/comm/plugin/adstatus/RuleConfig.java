package com.qq.e.comm.plugin.adstatus;

/**
 * One rule of the skaacfg setting.
 */
final class RuleConfig {
    int id;
    String packageName;
    int adType;
    String placementId;
    /** Loads allowed a day; 0 means no limit. */
    int limit;

    /** Same form as TimedAdLoader.RequestContext.identity(). */
    String identity() {
        return adType + "#" + placementId;
    }
}
