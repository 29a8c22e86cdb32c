package com.qq.e.comm.plugin.adstatus;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each report as one log line: the extras plus the event and code, as JSON. The report
 * server is not part of this plugin.
 */
final class ReportHelper {
    private ReportHelper() {
    }

    static void report(int event, int code, JSONObject extras) {
        write(null, event, code, extras);
    }

    static void reportTripped(int event, int code, JSONObject extras) {
        write("tripped", event, code, extras);
    }

    static void reportWarmup(int event, int code, JSONObject extras) {
        write("warmup", event, code, extras);
    }

    private static void write(String kind, int event, int code, JSONObject extras) {
        try {
            JSONObject line = extras == null ? new JSONObject() : new JSONObject(extras.toString());
            line.put("event", event);
            line.put("code", code);
            if (kind != null) {
                line.put("kind", kind);
            }
            Log.i(AdConstants.TAG, line.toString());
        } catch (JSONException ignored) {
        }
    }
}
