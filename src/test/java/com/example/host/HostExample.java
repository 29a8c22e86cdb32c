package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qq.ads.comm.plugin.AppEnvironment;
import com.qq.ads.comm.plugin.p80;
import com.qq.ads.comm.plugin.v1;
import com.qq.e.comm.plugin.adstatus.ContextHolder;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: plays the app that hosts the plug-in, and prints the report lines the plug-in writes.
 * Settings come as the ad server would send them; the interstitial is shown one second after the
 * process start on the host's own launcher activity and closes by itself five seconds later.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The host's launcher activity. */
    public static class MainActivity extends Activity {
    }

    @Test
    public void hostStartsThePlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(app, MainActivity.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        // What the ad server sends, and the host's own SDK init.
        AppEnvironment.getInstance().setConfig(new JSONObject()
                .put("aae", 1).put("aaie", 1).put("aaihrse", 1)
                .put("aaiqd", 1).put("aaiac", 5)
                .put("skaacfg", "[{\"id\":3,\"pkg\":\"" + app.getPackageName()
                        + "\",\"type\":2,\"pid\":\"host-interstitial\",\"limit\":0}]"));
        v1.d().setAppId("host-app");

        ContextHolder.getInstance().init(app);
        ContextHolder.getInstance().notifyResume();
        idle(Duration.ZERO);

        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(main);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, icon).setup();
        controller.windowFocusChanged(true);
        System.out.println("host: MainActivity resumed; the plug-in follows "
                + ContextHolder.getInstance().getPlugin(2).getClass().getSimpleName());

        idle(Duration.ofSeconds(2));
        System.out.println("host: ad loaded and shown on MainActivity: " + p80.latest().l());
        idle(Duration.ofSeconds(6));
        controller.pause().stop().destroy();
        ContextHolder.getInstance().notifyPause();
        idle(Duration.ZERO);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStatus")) {
            System.out.println("report: " + item.msg);
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
