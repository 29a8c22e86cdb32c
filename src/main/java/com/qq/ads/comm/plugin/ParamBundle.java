package com.qq.ads.comm.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values that go with a report to PluginReporter.
 */
public final class ParamBundle {
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public ParamBundle put(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
