/*
 * Static facade for loading plugins, reporting JSON and bitmaps, and reading status, version and
 * config values; every method forwards to pro under its own numeric id and returns the int,
 * boolean, string or object it yields. The public methods are the outside entry points, and the
 * private overloads carry extra arguments such as format, callback, version, flag or raw bytes.
 * Two feature switches are read from the app config once when the class initializes, and two
 * volatile caches hold values shared across threads.
 */
package com.qq.ads.comm.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import org.json.JSONObject;

import yaq.pro;

public class PluginApi {
    /**
     * Volatile caches that start null; a value stored by one thread is visible to all others.
     */
    private static volatile Boolean cachedBoolean;
    private static volatile Integer cachedInteger;
    /**
     * Each switch is true only when its config key equals 1, and a missing key defaults to 1, so
     * both are on unless the config sets another value. Read once at class initialization.
     */
    private static final boolean cfweEnabled = AppEnvironment.getInstance().getConfig().getInt("iscfwe", 1) == 1;
    private static final boolean gvfweEnabled = AppEnvironment.getInstance().getConfig().getInt("gvfwe", 1) == 1;

    /**
     * Private so the class is used only through its static methods.
     */
    private PluginApi() {
    }

    /**
     * Returns the int status from pro; the listener is passed along with the other arguments.
     */
    public static int loadPlugin(Context context, String pluginName, String extra, CompleteListener listener) {
        return pro.getIresult(322, 1, context, pluginName, extra, listener);
    }

    private static int loadPluginWithVersion(Context context, String pluginName, String extra, String format,
                                             String callback, int version, CompleteListener listener) {
        return pro.getIresult(323, 1, context, pluginName, extra, format, callback, version, listener);
    }

    private static int loadPluginWithFlag(Context context, String pluginName, String extra, String format,
                                          String callback, boolean flag) {
        return pro.getIresult(324, 1, context, pluginName, extra, format, callback, flag);
    }

    private static int handleObjectKey(Object key, String value) {
        return pro.getIresult(328, 1, key, value);
    }

    private static Pair<Integer, Object> getContextPair(Context context, String extra) {
        return (Pair) pro.getobjresult(332, 1, context, extra);
    }

    private static int reportJsonWithCallback(JSONObject data, int priority, CompleteListener listener) {
        return pro.getIresult(331, 1, data, priority, listener);
    }

    private static int loadPluginBytes(Context context, String name, String config, String format, String callback, byte[] data) {
        return pro.getIresult(325, 1, context, name, config, format, callback, data);
    }

    public static int reportBitmap(String adKey, String format, String callback, String subType, Bitmap bitmap) {
        return pro.getIresult(329, 1, adKey, format, callback, subType, bitmap);
    }

    private static int handleObjectPair(Object key, Object value) {
        return pro.getIresult(327, 1, key, value);
    }

    private static int handleObject(Object key) {
        return pro.getIresult(326, 1, key);
    }

    public static int reportJson(JSONObject json, int status) {
        return pro.getIresult(330, 1, json, status);
    }

    private static Object fetchBytes(String url, String callback, String subType, byte[] data) {
        return pro.getobjresult(334, 1, url, callback, subType, data);
    }

    public static String getPluginName() {
        return (String) pro.getobjresult(335, 1);
    }

    /**
     * The Integer and Boolean element types are not checked by the raw Pair cast.
     */
    public static Pair<Integer, Boolean> getResultPair(JSONObject data, CompleteListener listener) {
        return (Pair) pro.getobjresult(333, 1, data, listener);
    }

    public static JSONObject toJsonObject(AdSpec spec) {
        return (JSONObject) pro.getobjresult(336, 1, spec);
    }

    public static boolean isEnabled(boolean flag) {
        return pro.getZresult(337, 1, flag);
    }

    public static int getStatusCode() {
        return pro.getIresult(338, 1);
    }

    private static Boolean getBoolean(boolean flag) {
        return (Boolean) pro.getobjresult(339, 1, flag);
    }

    public static String getVersionName() {
        return (String) pro.getobjresult(340, 1);
    }

    private static JSONObject getConfig() {
        return (JSONObject) pro.getobjresult(341, 1);
    }

    public static int getLoadCount() {
        return pro.getIresult(342, 1);
    }

    private static Integer getCachedInteger() {
        return (Integer) pro.getobjresult(343, 1);
    }

    public static void release() {
        pro.getVresult(344, 1);
    }

    /**
     * Single-method callback that the load and report methods accept.
     */
    public interface CompleteListener {
        void onComplete();
    }
}
