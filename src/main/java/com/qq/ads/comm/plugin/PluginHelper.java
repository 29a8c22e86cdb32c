package com.qq.ads.comm.plugin;

import android.content.Context;
import android.util.Pair;

import java.io.UnsupportedEncodingException;

import yaq.pro;

class PluginHelper {
    static SessionStore tasks = new SessionStore();

    static String normalizeString(String value) throws UnsupportedEncodingException {
        return (String) pro.getobjresult(111, 1, value);
    }

    static void initialize(Context context) {
        pro.getVresult(112, 1, context);
    }

    private static void removeEntry(Context context, String value) {
        pro.getVresult(113, 1, context, value);
    }

    private static void logEvent(boolean loaded, String name, String value, String payload) {
        pro.getVresult(114, 1, loaded, name, value, payload);
    }

    static boolean isPluginInstalled(Context context, String type, String version) {
        return pro.getZresult(115, 1, context, type, version);
    }

    private static final boolean checkPluginState(Context context, String type, String version, String expectedSignature) {
        return pro.getZresult(116, 1, context, type, version, expectedSignature);
    }

    private static Pair<String, String> readPluginInfo(Context context, String type) {
        return (Pair) pro.getobjresult(117, 1, context, type);
    }

    static Holder<NativeAd> getLoaderHolder(Context context) {
        return (Holder) pro.getobjresult(118, 1, context);
    }

    static boolean deletePlugin(Context context, String type, String version) {
        return pro.getZresult(119, 1, context, type, version);
    }

    private static boolean checkSignature(Context context, String type, String version, String expectedSignature) {
        return pro.getZresult(120, 1, context, type, version, expectedSignature);
    }

    static Holder<AdItem> getItemHolder(Context context) {
        return (Holder) pro.getobjresult(121, 1, context);
    }

    static boolean verifyPlugin(Context context, String type, String version) {
        return pro.getZresult(122, 1, context, type, version);
    }

    static class Holder<T> {
        private final String name;
        private final T value;

        private Holder(String name, T value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public T getValue() {
            return value;
        }
    }
}
