package com.qq.e.comm.plugin.adstatus;

import android.text.TextUtils;

import com.qq.e.comm.managers.status.SDKStatus;
import com.qq.ads.comm.plugin.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/*
 * 远程配置读取：所有读取方法内部兜底返回，不抛异常。
 */
public final class AdConfig {

    // 远程缓存：远程值未变化时复用上次解析结果
    private static volatile String prefixConfigJson;
    private static volatile String hostConfigJson;
    /**
     * Starts as an empty list and is never set to null, so getPrefixList never returns null even
     * when the first parse fails or throws.
     */
    private static volatile List<String> prefixList = Collections.emptyList();
    private static volatile List<String> hostList;

    // ---------------- 开关类（远程值非 0 开启，否则关闭） ----------------

    public static boolean isAaeEnabled() {
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aae", 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isAaieEnabled() {
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aaie", 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isAatfeEnabled() {
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aatfe", 1) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isCloseCallbackEnabled() {
        // 默认开启，显式下发 0 才关闭
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aaicc", 1) != 0;
        } catch (Throwable t) {
            return true;
        }
    }

    public static boolean isAaihreEnabled() {
        // 默认开启，显式下发 0 才关闭
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aaihre", 1) != 0;
        } catch (Throwable t) {
            return true;
        }
    }

    public static boolean isAaihrseEnabled() {
        // 默认关闭：远程值非 0 开启，否则关闭
        try {
            return AppEnvironment.getInstance().getConfig()
                    .getInt("aaihrse", 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------- 整数参数类（越界或异常返回 -1） ----------------

    public static int getHomeWaitMs() {
        return readIntInRange("aaihw", 1500, 0, 10_000);
    }

    public static int getRetryLimit() {
        return readIntInRange("aairt", 3, 1, 30);
    }

    public static int getQueryDelaySec() {
        // The default -1 lies inside the range, so an absent key and an out-of-range value both
        // read as -1.
        return readIntInRange("aaiqd", -1, -1, 60);
    }

    public static int getRetryDelaySec() {
        return readIntInRange("aaird", 2, 0, 300);
    }

    public static int getAutoCloseSec() {
        return readIntInRange("aaiac", 300, 0, 300);
    }

    public static int getFlagMask() {
        try {
            int v = AppEnvironment.getInstance().getConfig()
                    .getInt("aatfrgm", 0);
            // Accepts 0 to 31, the five low bits; anything else becomes 0, unlike readIntInRange
            // which gives -1.
            if (v >= 0 && v <= 31) {
                return v;
            }
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 远程 aaihgm，负值或异常按 0 处理。
     */
    public static int getFeatureFlags() {
        try {
            int v = AppEnvironment.getInstance().getConfig()
                    .getInt("aaihgm", 0);
            // Only negatives are clamped; no upper bound is applied.
            if (v < 0) {
                return 0;
            }
            return v;
        } catch (Throwable t) {
            return 0;
        }
    }

    // ---------------- 字符串 / JSON 参数类 ----------------

    public static String getPluginVersionString() {
        try {
            int v = SDKStatus.getPluginVersion();
            if (v <= 0) {
                // Falls back to the plugin info version when SDKStatus reports none; if both are
                // non-positive the result is an empty string.
                v = AppEnvironment.getInstance().getPluginInfo().getVersion();
            }
            if (v <= 0) {
                return "";
            }
            return String.valueOf(v);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getSkaConfig() {
        try {
            String v = AppEnvironment.getInstance().getConfig().getString("skaacfg", "");
            if (v == null) {
                v = "";
            }
            return v;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 远程 aaihwl 的 JSON 字符串数组；结果缓存，远程值未变化时直接复用缓存。
     */
    public static List<String> getHostList() {
        try {
            String json = AppEnvironment.getInstance().getConfig()
                    .getString("aaihwl", "");
            if (json == null) {
                json = "";
            }
            // 远程未变化，直接复用上次解析结果，避免每次重复解析
            if (hostConfigJson != null && json.equals(hostConfigJson)) {
                // The first call always parses, because hostConfigJson starts null.
                return hostList;
            }
            List<String> parsed = parseStringList(json);
            hostConfigJson = json;
            hostList = parsed;
            return parsed;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static int readIntInRange(String key, int defaultValue,
                                      int minInclusive, int maxInclusive) {
        try {
            int v = AppEnvironment.getInstance().getConfig()
                    .getInt(key, defaultValue);
            if (v >= minInclusive && v <= maxInclusive) {
                return v;
            }
            // Out-of-range values give -1, not the default. Example: a remote aaihw of 20000
            // exceeds 10000 and yields -1, while an absent key yields 1500.
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    private static List<String> parseStringList(String json) {
        // Empty text means an empty list, not a parse failure.
        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<String> list = new ArrayList<String>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                String hit = arr.optString(i, null);
                // Null and empty entries are dropped, since an empty prefix would match every
                // class name.
                if (!TextUtils.isEmpty(hit)) {
                    list.add(hit);
                }
            }
            // Unmodifiable because the same instance is cached and handed to every caller.
            return Collections.unmodifiableList(list);
        } catch (Throwable t) {
            // Malformed JSON yields null rather than an empty list; getPrefixList uses this to
            // keep its previous list, while getHostList stores and returns the null, so its
            // callers check for null.
            return null;
        }
    }

    /**
     * 广告 Activity 类名前缀列表（远程 aacap，JSON 字符串数组，带内置默认值）。
     * 解析失败时沿用上次结果。
     */
    public static List<String> getPrefixList() {
        try {
            String json = AppEnvironment.getInstance().getConfig()
                    .getString("aacap", "[\"com.bytedance.sdk.openadsdk.activity.\","
                            + "\"com.kwad.sdk.api.proxy.app.\","
                            + "\"com.kwad.components.\","
                            + "\"com.baidu.mobads.\"]");
            if (json == null) {
                json = "";
            }
            // 远程未变化，直接复用上次解析结果
            if (prefixConfigJson != null && json.equals(prefixConfigJson)) {
                return prefixList;
            }
            List<String> parsed = parseStringList(json);
            if (parsed != null) {
                prefixConfigJson = json;
                prefixList = parsed;
                return parsed;
            }
            // When the new value fails to parse, the previous list stays in use but the new value
            // is still recorded, so the same malformed text is not parsed again on every call; the
            // old prefixes last until the remote value changes.
            prefixConfigJson = json;
            return prefixList;
        } catch (Throwable t) {
            return prefixList;
        }
    }

}
