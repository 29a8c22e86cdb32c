package com.qq.e.comm.plugin.adstatus;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

/**
 * Activity 展示/请求环境检测。
 *
 *  - 返回正值：当前 Activity 不适合，值为状态码。
 *  - 返回 0 或负值：可用；负值的绝对值为被 mask 放过的维度位之和。
 */
public final class AdDisplayChecker {

    /**
     * 检测当前 Activity 是否适合展示广告。
     */
    public static int getDisplayStatus(Activity activity) {
        return checkStatus("display", activity, 0);
    }

    /**
     * 检测当前 Activity 是否适合请求广告。
     */
    public static int getRequestStatus(Activity activity) {
        return checkStatus("request", activity, 0);
    }

    /**
     * 带 mask 的展示态检测，mask 指定可放过的维度位。
     */
    public static int getDisplayStatus(Activity activity, int mask) {
        return checkStatus("display", activity, mask);
    }

    /** 带 mask 的请求态检测，mask 指定可放过的维度位。 */
    public static int getRequestStatus(Activity activity, int mask) {
        return checkStatus("request", activity, mask);
    }

    /**
     * @param type "display" | "request"
     * @return 状态码：
     *  - 201 / 202  Activity 为 null（按 ResumedActivityTracker 状态区分）
     *  - 203  Activity 已 finish/destroyed
     *  - 204  Window 或 DecorView 为空
     *  - 205  DecorView 未 attach 到 Window
     *  - 206  Window 无焦点（mask 位 2 可放过）
     *  - 207  屏幕非交互态
     *  - 208  处于 Keyguard 锁屏
     *  - 209  软键盘展示中（mask 位 1 可放过）
     *  - 210  SDK 自身广告页
     *  - 211  Window 设置了 FLAG_SECURE
     *  - 214  命中广告类名前缀列表（mask 位 8 可放过）
     *  - 216  DecorView 不可见（mask 位 4 可放过）
     *  - 0 或负值  可用，负值的绝对值为被放过的维度位
     */
    private static int checkStatus(String type, Activity activity, int mask) {
        // 1. Activity == null
        if (activity == null) {
            // 202 when ResumedActivityTracker reports foreground, 201 otherwise; the mask does not
            // apply.
            return ResumedActivityTracker.getInstance().isForeground() ? 202 : 201;
        }
        // 2. Activity 已 finish/destroyed（API17 之后才有 isDestroyed）
        if (activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return 203;
        }
        final String clsName = activity.getClass().getName();
        // 3. SDK 自身广告页
        if (clsName.startsWith("com.qq.e.ads.")) {
            // Checked before the prefix list, so SDK pages return 210 whatever the mask.
            return 210;
        }
        // 已放过的维度位
        int passed;
        // 4. 命中广告类名前缀列表
        if (matchesAdPrefix(clsName)) {
            // Bit 8 is recorded before the mask test, so a matched but allowed class still reports
            // it in the result.
            passed = 8;
            if (!hasFlag(type, 8, mask)) {
                return 214;
            }
        } else {
            passed = 0;
        }
        // 5. 窗口 + Decor view 获取
        final Window window = activity.getWindow();
        final View decorView = (window == null) ? null : window.getDecorView();
        if (window == null || decorView == null) {
            return 204;
        }
        // 6. Window 设置了 FLAG_SECURE
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return 211;
        }
        // 7. View 未 attach（API19 起才检测）=> 205
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !decorView.isAttachedToWindow()) {
            return 205;
        }
        // 8. DecorView 不可见 => 216
        if (!decorView.isShown()) {
            if (!hasFlag(type, 4, mask)) {
                return 216;
            }
            passed |= 4;
        }
        // 9. Window 失焦 => 206
        if (!activity.hasWindowFocus()) {
            if (!hasFlag(type, 2, mask)) {
                return 206;
            }
            passed |= 2;
        }
        // 10. 屏幕非交互态（息屏） => 207；isInteractive 在 API20 前用 isScreenOn 兜底
        Context appCtx = activity.getApplicationContext();
        PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
        // Screen-off and keyguard states cannot be passed by any mask bit; a null service skips
        // the check.
        if (pm != null && !isScreenInteractive(pm)) {
            return 207;
        }
        // 11. 锁屏 => 208
        KeyguardManager km = (KeyguardManager) appCtx.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.inKeyguardRestrictedInputMode()) {
            return 208;
        }
        // 12. 软键盘展示中 => 209
        if (isKeyboardShown(decorView)) {
            if (!hasFlag(type, 1, mask)) {
                return 209;
            }
            passed |= 1;
        }
        // Negated sum of the passed dimensions. Example: mask 6 with the decor view hidden and no
        // window focus returns -6; a fully usable activity returns 0.
        return -passed;
    }

    /**
     * @param clsName Activity 全名
     */
    private static boolean matchesAdPrefix(String clsName) {
        if (clsName == null || clsName.length() == 0) return false;
        final List<String> tokens = AdConfig.getPrefixList();
        if (tokens == null || tokens.isEmpty()) return false;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Empty tokens are skipped because startsWith with an empty prefix matches every name.
            if (token == null || token.length() <= 0) continue;
            if (clsName.startsWith(token)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdClassName(String clsName) {
        if (clsName == null || clsName.length() == 0) return false;
        // SDK 自身的广告 Activity
        if (clsName.startsWith("com.qq.e.ads.")) return true;
        // Unlike checkStatus, which returns 210 for SDK pages and 214 for listed prefixes, this
        // reports both as true.
        return matchesAdPrefix(clsName);
    }

    @SuppressWarnings("deprecation")
    private static boolean isScreenInteractive(PowerManager pm) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return pm.isInteractive();
            }
            return pm.isScreenOn();
        } catch (Throwable t) {
            // 异常时视为可交互
            return true;
        }
    }

    /**
     * 用窗口可视矩形(getWindowVisibleDisplayFrame)与根视图高度之差估算软键盘高度，
     * 超过 120dp 视为软键盘展示；失败一律返回 false。
     */
    private static boolean isKeyboardShown(View decorView) {
        try {
            final Rect visibleRect = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleRect);
            final int rootHeight = decorView.getRootView().getHeight();
            if (rootHeight <= 0) {
                return false;
            }
            final int keyboardHeight = rootHeight - visibleRect.bottom;
            float density = decorView.getResources().getDisplayMetrics().density;
            if (density <= 0.0f) {
                // A non-positive density falls back to 1, giving a 120 px threshold.
                density = 1.0f;
            }
            // The threshold scales with density. Example: density 2.75 gives 330 px; a root height
            // of 2400 with visible bottom 1600 leaves 800 px, so the keyboard counts as shown.
            return keyboardHeight > 120.0f * density;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * mask 中含该维度位时放过该维度。
     */
    private static boolean hasFlag(String type, int flag, int mask) {
        // Bits: 1 keyboard, 2 window focus, 4 decor visibility, 8 prefix-list match.
        return (mask & flag) != 0;
    }
}
