package com.qq.ads.comm.plugin;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each plugin report as one log line: the bundle's values plus the event fields, as JSON.
 * The report server is not part of this plugin.
 */
public final class PluginReporter {
    private static final String TAG = "PluginReport";

    private PluginReporter() {
    }

    public static void report(int event, String posId, int version, int pluginType, ParamBundle extras) {
        try {
            JSONObject line = extras == null ? new JSONObject() : new JSONObject(extras.values);
            line.put("event", event);
            line.put("posId", posId);
            line.put("version", version);
            line.put("pluginType", pluginType);
            Log.i(TAG, line.toString());
        } catch (JSONException err) {
        }
    }
}
