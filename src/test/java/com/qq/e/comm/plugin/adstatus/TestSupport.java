package com.qq.e.comm.plugin.adstatus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.ads.comm.plugin.AppEnvironment;
import com.qq.ads.comm.plugin.p80;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/**
 * Puts the process-wide singletons back to a new process's state, since they outlive a test in
 * one Robolectric sandbox, and reads the report lines back.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Settings as the ad server sends them, then a fresh plug-in state. */
    static void newProcess(String settingsJson) throws Exception {
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        ShadowLog.reset();
        AppEnvironment.getInstance().setConfig(new JSONObject(settingsJson));
        ContextHolder holder = ContextHolder.getInstance();
        for (String name : new String[] {"initialized", "started", "stopped", "lifecycleRegistered"}) {
            ((AtomicBoolean) field(holder, name).get(holder)).set(false);
        }
        ((Map<?, ?>) field(holder, "plugins").get(holder)).clear();
        field(holder, "appContext").set(holder, null);
        field(holder, "pageManager").set(holder, new InterstitialController());
        ConfigManager config = ConfigManager.getInstance();
        field(config, "loaded").set(config, false);
        field(config, "configs").set(config, Collections.emptyList());
        field(config, "packageNames").set(config, Collections.emptySet());
        ResumedActivityTracker tracker = ResumedActivityTracker.getInstance();
        tracker.stopTracking();
        field(tracker, "resumed").set(tracker, null);
        TaskQueue.getInstance().restart();
        p80.holdAnswers(false);
    }

    static InterstitialController controller() throws Exception {
        ContextHolder holder = ContextHolder.getInstance();
        return (InterstitialController) field(holder, "pageManager").get(holder);
    }

    static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The report lines written so far, as "event/code". */
    static List<String> reports() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject line : reportLines()) {
            out.add(line.getInt("event") + "/" + line.getInt("code"));
        }
        return out;
    }

    static List<JSONObject> reportLines() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdConstants.TAG)) {
            out.add(new JSONObject(item.msg));
        }
        return out;
    }
}
