/*
 * Stand-in for the ad SDK's interstitial ad object, not the real thing: no ad server is reached.
 * loadAd() answers on the main looper with 100 then 109 (loaded) when the app id and position id
 * are set, else with 101 and the SDK code 5004; show() raises 102 then 103 as a shown ad does.
 * A close (105) and a video end (106) come only from a test's or the host example's own call, and
 * only such a call (holdAnswers) makes it hold its load answer until releaseAnswer() delivers it,
 * at once on the caller's thread, as an answer from the network would arrive.
 */
package com.qq.ads.comm.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.adevent.ADListener;

public class p80 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean holding;
    private static volatile p80 latest;

    private final String appId;
    private final String posId;
    private final Object extra;
    private final ADListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private Runnable heldAnswer;

    public p80(Context context, ADSize size, String appId, String posId, Object extra, qc option,
               ADListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.extra = extra;
        this.listener = listener;
        latest = this;
    }

    /** Test or example call: whether later loads hold their answer until releaseAnswer(). */
    public static void holdAnswers(boolean hold) {
        holding = hold;
    }

    /** Test or example call: the ad object created last, or null. */
    public static p80 latest() {
        return latest;
    }

    /** Test or example call: the extra parameters this ad was created with. */
    public Object extra() {
        return extra;
    }

    public void loadAd() {
        final boolean ok = appId != null && appId.length() > 0 && posId != null && posId.length() > 0;
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    raise(new ADEvent(101, 5004));
                    return;
                }
                raise(new ADEvent(100));
                loaded = !destroyed;
                raise(new ADEvent(109));
            }
        };
        if (holding) {
            heldAnswer = answer;
        } else {
            MAIN.post(answer);
        }
    }

    /** Test or example call: delivers the held load answer now. */
    public void releaseAnswer() {
        Runnable answer = heldAnswer;
        heldAnswer = null;
        if (answer != null) {
            answer.run();
        }
    }

    public void show(Activity activity) {
        post(102);
        post(103);
    }

    /** Test or example call: the user closes the ad. */
    public void close() {
        post(105);
    }

    /** Test or example call: the ad's video ends. */
    public void completeVideo() {
        post(106);
    }

    public void g() {
        destroyed = true;
        loaded = false;
    }

    public boolean l() {
        return loaded && !destroyed;
    }

    private void post(final int type) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                raise(new ADEvent(type));
            }
        });
    }

    private void raise(ADEvent event) {
        if (!destroyed) {
            listener.onADEvent(event);
        }
    }
}
