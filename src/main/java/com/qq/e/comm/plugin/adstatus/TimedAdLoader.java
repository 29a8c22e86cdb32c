/*
 * Starts one native ad load with a deadline and reduces the SDK's event stream to a single
 * terminal outcome for the caller. load creates a shared done flag and a one-slot holder,
 * schedules a timeout on AsyncDispatcher, and then calls startLoad. startLoad builds the SDK ad
 * object, whose listener turns event types into LoadListener calls through a ForwardingListener.
 * Success, SDK error, timeout and the returned cancel handle all race on done, and only the first
 * to set it acts. The outcomes that lose either destroy a late ad or are ignored.
 */
package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.adevent.ADListener;
import com.qq.ads.comm.plugin.AsyncDispatcher;
import com.qq.ads.comm.plugin.p80;
import com.qq.ads.comm.plugin.qc;
import com.qq.ads.comm.plugin.v1;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带超时的广告加载编排：创建原生广告对象并把 SDK 回调转换为终态回调。
 *
 * <p>内部错误码：
 * <ul>
 *   <li>{@code 301} SDK 加载错误、创建异常或缺少必要参数。</li>
 *   <li>{@code 302} SDK 错误码为 5004。</li>
 *   <li>{@code 303} 本模块内部超时（超时秒数取自 RequestContext.timeoutSeconds）。</li>
 *   <li>{@code 304} SDK 回调成功但广告对象为 null。</li>
 *   <li>{@code 401} SDK 事件 110。</li>
 * </ul>
 */
public final class TimedAdLoader {

    private static final int DEFAULT_STYLE = 3;

    /**
     * A null ad is a no-op, and any throwable from g() is swallowed, so the error, timeout and
     * cancel paths never throw during cleanup.
     */
    static void destroyQuietly(p80 ad) {
        if (ad == null) {
            return;
        }
        try {
            ad.g();
        } catch (Throwable t) {
        }
    }

    /**
     * Maps the parameter of SDK event 101 to an internal code. 5004 gives 302, and any other value
     * gives 301, as does null. Null is checked first because the comparison with 5004 unboxes the
     * Integer.
     */
    private static int mapErrorCode(Integer onAdErrorCode) {
        if (onAdErrorCode == null) {
            return 301;
        }
        if (onAdErrorCode == 5004) {
            return 302;
        }
        return 301;
    }

    /**
     * 解析请求的 extras JSON；为空或解析失败时返回默认的 {"style":3}。
     */
    static JSONObject parseExtras(RequestContext ctx) {
        // Each fallback builds a new default object, so callers always get a non-null JSONObject
        // they may modify without affecting other calls.
        String extras = ctx == null ? null : ctx.extras;
        if (extras != null && extras.length() > 0) {
            try {
                return new JSONObject(extras);
            } catch (JSONException e) {
            }
        }
        return defaultExtras();
    }

    private static JSONObject defaultExtras() {
        JSONObject json = new JSONObject();
        try {
            json.put("style", DEFAULT_STYLE);
        } catch (JSONException e) {
            // 构造常量，不会抛异常
        }
        return json;
    }

    // =====================================================================
    // 请求上下文 / 回调
    // =====================================================================

    /**
     * 一次加载请求的不可变快照。
     */
    public static final class RequestContext {
        public final int adType;
        public final String placementId;
        public final int timeoutSeconds;           // 单次加载超时（秒）
        public final String trigger;               // 触发来源字符串，仅日志
        /**
         * 附加参数 JSON 字符串；为空时使用默认参数。
         */
        public final String extras;

        /**
         * Private, so instances come only from create, which takes the type and placement id from
         * the rule.
         */
        private RequestContext(int adType, String placementId, int timeoutSeconds,
                               String trigger, String extras) {
            this.adType = adType;
            this.placementId = placementId;
            this.timeoutSeconds = timeoutSeconds;
            this.trigger = trigger;
            this.extras = extras;
        }

        /**
         * 由规则配置与触发信息构造请求上下文。
         */
        public static RequestContext create(RuleConfig rule, String trigger, int timeoutSeconds, String extras) {
            return new RequestContext(rule.adType, rule.placementId,
                    timeoutSeconds, trigger, extras);
        }

        /**
         * Type and placement id joined by '#', e.g. type 2 and placement "p1" give "2#p1".
         */
        public String identity() {
            return adType + "#" + placementId;
        }

        @Override
        public String toString() {
            return "reqCtx{" +
                    "trigger=" + trigger +
                    ",identity=" + identity() +
                    ",timeout=" + timeoutSeconds + "s" +
                    '}';
        }
    }

    /**
     * 加载成功后输出的广告句柄。展示链路用。
     */
    public static final class LoadedAd {
        private final p80 ad;

        LoadedAd(p80 ad) {
            this.ad = ad;
        }

        /**
         * 当前固定返回 0。
         */
        public int getPrice() {
            return 0;
        }

        /**
         * 广告是否仍可展示。
         */
        public boolean isValid() {
            // A missing ad counts as invalid; otherwise the result of ad.l() is returned.
            return ad != null && ad.l();
        }

        /**
         * 触发 SDK 展示。
         */
        public void show(Activity activity) {
            if (ad != null) {
                ad.show(activity);
            }
        }

        /**
         * 主动销毁底层 SDK 对象。
         */
        public void destroy() {
            // The reference is kept after destroying, and any throwable from g() is swallowed as
            // in destroyQuietly.
            if (ad != null) {
                try {
                    ad.g();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * 终态回调。
     */
    public interface LoadListener {
        void onLoaded(LoadedAd ad);

        /**
         * 终态失败；errorCode 为内部错误码，subCode 为 SDK 错误码（无则为 -1）。
         */
        void onError(int errorCode, int subCode);

        void onClicked();

        void onVideoComplete();

        void onExposed();

        void onClosed();
    }

    /**
     * 外部句柄，仅用于主动取消；不能取回广告。
     */
    public interface Cancelable {
        void cancel();
    }

    /**
     * 发起一次带超时的广告加载；超时回调 303，返回的句柄可取消本次加载。
     *
     * <p>每次调用创建新的广告对象。</p>
     */
    public static Cancelable load(final RequestContext request, final LoadListener listener) {
        // done is the single race flag shared by the timeout task, the cancel handle and
        // ForwardingListener. holder lets those paths reach the ad that startLoad creates later.
        final AtomicBoolean done = new AtomicBoolean(false);
        final p80[] holder = new p80[1];

        // Calls the caller's listener directly, not through ForwardingListener. It already runs on
        // AsyncDispatcher because it is posted there.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                destroyQuietly(holder[0]);
                holder[0] = null;
                listener.onError(303, -1);
            }
        };
        // The seconds are multiplied by 1000L so the product is computed as a long, e.g.
        // timeoutSeconds 5 gives a 5000 ms delay.
        AsyncDispatcher.postDelayed(timeoutTask, request.timeoutSeconds * 1000L);

        // startLoad reports only through the ForwardingListener, so even its immediate 301
        // failures are posted and checked against done.
        startLoad(request, holder, new ForwardingListener(done, timeoutTask, request, listener, holder));

        return new Cancelable() {
            @Override
            public void cancel() {
                // Cancel loses to any earlier outcome. When it wins, it stops the timeout and
                // destroys the ad without calling the listener. A success arriving later is then
                // destroyed and reported as 305 by ForwardingListener.
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                AsyncDispatcher.remove(timeoutTask);
                destroyQuietly(holder[0]);
                holder[0] = null;
            }
        };
    }

    // =====================================================================
    // 拉取编排
    // =====================================================================

    /**
     * 创建原生广告对象并开始拉取；缺少上下文、广告位或创建失败时回调 301。
     */
    private static void startLoad(final RequestContext request, final p80[] holder,
                                  final LoadListener listener) {
        // Each early return here reports 301 with subCode -1 before any ad object exists, so
        // holder stays null.
        final Context context = ContextHolder.getInstance().getContext();
        if (context == null) {
            listener.onError(301, -1);
            return;
        }

        String nativePosId;
        // Any throwable from this chain is handled the same way as a null or empty id.
        try {
            nativePosId = v1.d().c().a();
        } catch (Throwable t) {
            listener.onError(301, -1);
            return;
        }
        if (nativePosId == null || nativePosId.isEmpty()) {
            listener.onError(301, -1);
            return;
        }

        // reported lets only the first of events 101, 109 and 110 from this ad object produce a
        // terminal callback. done in ForwardingListener guards a second time against timeout and
        // cancel.
        final AtomicBoolean reported = new AtomicBoolean(false);

        // SDK 回调 → 业务侧终态的映射（按 onADEvent 的 event type 分发）。
        ADListener sdkListener = new ADListener() {
            @Override
            public void onADEvent(ADEvent event) {
                if (event == null) {
                    return;
                }
                // Event 100 and unknown types are ignored. Events 102, 103, 105 and 106 are
                // forwarded every time they arrive, without checking reported.
                switch (event.getType()) {
                    case 100:
                        break;
                    case 101: {
                        if (!reported.compareAndSet(false, true)) {
                            return;
                        }
                        // The parameter may be null, e.g. 5004 yields onError(302, 5004) and null
                        // yields onError(301, -1).
                        Integer code = event.getParam(Integer.class);
                        listener.onError(mapErrorCode(code),
                                code != null ? code : -1);
                        break;
                    }
                    case 102:
                        listener.onExposed();
                        break;
                    case 103:
                        listener.onClicked();
                        break;
                    case 105:
                        listener.onClosed();
                        break;
                    case 106:
                        listener.onVideoComplete();
                        break;
                    case 109:
                        if (!reported.compareAndSet(false, true)) {
                            return;
                        }
                        // Uses the object stored at creation; if the slot is empty, 304 is
                        // reported instead of a loaded ad.
                        p80 adObj = holder[0];
                        if (adObj == null) {
                            listener.onError(304, -1);
                            return;
                        }
                        listener.onLoaded(new LoadedAd(adObj));
                        break;
                    case 110: {
                        if (!reported.compareAndSet(false, true)) {
                            return;
                        }
                        listener.onError(401, -1);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        try {
            // The SDK listener is attached at construction, and the object is stored in holder
            // before loadAd so that event 109 can find it there.
            p80 ad = new p80(
                    context,
                    new ADSize(-1, -2),
                    nativePosId,
                    request.placementId,
                    parseExtras(request),
                    qc.DEFAULT,
                    sdkListener);
            holder[0] = ad;
            ad.loadAd();
        } catch (Throwable t) {
            // If the constructor threw, holder is still null and nothing is destroyed. If loadAd
            // threw, the stored object is destroyed and cleared before 301 is reported.
            destroyQuietly(holder[0]);
            holder[0] = null;
            listener.onError(301, -1);
        }

    }
}
