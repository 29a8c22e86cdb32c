/*
 * Static ad-loading coordinator: every method forwards its arguments to pro under its own numeric
 * id, so the request, response and record-keeping steps happen there, while this class holds the
 * static state they share. The access$ methods are package-level bridges that let other classes in
 * the package reach five of the private helpers. Initialization order matters: settingsStore is
 * built by calling getLoadTimeout, and laibgEnabled reads the app config, both on first use of the
 * class.
 */
package com.qq.ads.comm.plugin;

import android.util.Pair;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yaq.pro;

public class LoadManager {
    /**
     * Callback handed to loadAds; it can receive an AdData result or a JSONObject response.
     */
    public interface AdLoadListener {
        void onAdLoaded(AdData result);
        void onResponse(JSONObject response);
    }

    /**
     * Starts at 10 and is not final, so code in this class may change it.
     */
    private static int maxCount = 10;
    /**
     * Volatile so a time written by one thread is seen by the others without locking.
     */
    private static volatile long lastReportTime;

    /**
     * Built during class initialization with the value from getLoadTimeout, so that call runs the
     * first time LoadManager is touched.
     */
    private static SettingsStore settingsStore = new SettingsStore(getLoadTimeout());

    /**
     * True only when the config key laibg equals 1; a missing key falls back to 1, so it counts as
     * enabled. Read once for the life of the class.
     */
    private static final boolean laibgEnabled = AppEnvironment.getInstance().getConfig().getInt("laibg", 1) == 1;

    /**
     * Flags shared across threads; reportingStarted and loadingFlag start false, readyFlag starts
     * true.
     */
    private static final AtomicBoolean reportingStarted = new AtomicBoolean(false);
    private static final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean readyFlag = new AtomicBoolean(true);
    /**
     * Starts true and, unlike the other flags, is visible to the whole package.
     */
    static final AtomicBoolean enabledFlag = new AtomicBoolean(true);

    /**
     * Each bridge forwards its arguments to the private helper it names and returns that helper's
     * result, so code elsewhere in the package can reach it.
     */
    static String access$1100(boolean isFinal) {
        return buildUrl(isFinal);
    }

    static void access$1200(PluginSession plugin, AdInfo adInfo, AdLoadListener listener, String sessionId) {
        dispatchAd(plugin, adInfo, listener, sessionId);
    }

    static void access$1300(AdInfo adInfo, long totalTime, boolean success, int errorCode) {
        saveRecord(adInfo, totalTime, success, errorCode);
    }

    static Pair access$1400(PluginSession plugin, JSONObject response, AdInfo adInfo, AdParams adParams)
            throws JSONException {
        return parseResponse(plugin, response, adInfo, adParams);
    }

    static void access$1500(PluginSession plugin) {
        handleResponse(plugin);
    }

    private static int getAdCount(AdInfo adInfo) {
        return pro.getIresult(41, 1, adInfo);
    }

    private static AdData parseAdData(String dataString) {
        return (AdData) pro.getobjresult(42, 1, dataString);
    }

    private static JSONArray mergeArrays(JSONObject arr, JSONObject cache, AdInfo adInfo) {
        return (JSONArray) pro.getobjresult(43, 1, arr, cache, adInfo);
    }

    private static JSONObject buildRequestJson(boolean finalOnlyMode, JSONObject cache, AdInfo adInfo)
            throws JSONException {
        return (JSONObject) pro.getobjresult(44, 1, finalOnlyMode, cache, adInfo);
    }

    public static void loadAds(PluginSession plugin, AdInfo adInfo, AdLoadListener listener) {
        pro.getVresult(45, 1, plugin, adInfo, listener);
    }

    private static void reportEvent(AdEvent adEvent) {
        pro.getVresult(46, 1, adEvent);
    }

    private static void saveTimestamp(AdInfo adInfo, long timestampMs) {
        pro.getVresult(47, 1, adInfo, timestampMs);
    }

    private static void writeEntry(JSONObject root, int section, String entryName, JSONObject data,
                                   double value, boolean enabled, AdParams extras) throws JSONException {
        pro.getVresult(48, 1, root, section, entryName, data, value, enabled, extras);
    }

    private static boolean isValidResponse(JSONObject response) {
        return pro.getZresult(49, 1, response);
    }

    /**
     * Declared with a typed Pair, but the value from pro is cast to a raw Pair, so the JSONObject
     * and Boolean element types are not checked here.
     */
    private static Pair<JSONObject, Boolean> parseResponse(PluginSession plugin, JSONObject response, AdInfo adInfo, AdParams adParams)
            throws JSONException {
        return (Pair) pro.getobjresult(50, 1, plugin, response, adInfo, adParams);
    }

    private static String buildUrl(boolean isFinal) {
        return (String) pro.getobjresult(51, 1, isFinal);
    }

    private static void handleResponse(PluginSession plugin) {
        pro.getVresult(52, 1, plugin);
    }

    private static void dispatchAd(PluginSession plugin, AdInfo adInfo, AdLoadListener listener,
                                   String sessionId) {
        pro.getVresult(53, 1, plugin, adInfo, listener, sessionId);
    }

    private static void saveRecord(AdInfo adInfo, long totalTime, boolean success, int errorCode) {
        pro.getVresult(54, 1, adInfo, totalTime, success, errorCode);
    }

    private static void preloadAds(PluginSession plugin) {
        pro.getVresult(55, 1, plugin);
    }

    public static String getSessionId() {
        return (String) pro.getobjresult(56, 1);
    }

    private static void cancelLoad(PluginSession plugin) {
        pro.getVresult(57, 1, plugin);
    }

    public static String getAdUrl() {
        return (String) pro.getobjresult(58, 1);
    }

    /**
     * Called from the settingsStore initializer, so it runs while the class is still initializing.
     */
    private static int getLoadTimeout() {
        return pro.getIresult(59, 1);
    }

    static void resetState() {
        pro.getVresult(60, 1);
    }

    static void clearTimers() {
        pro.getVresult(61, 1);
    }
}
