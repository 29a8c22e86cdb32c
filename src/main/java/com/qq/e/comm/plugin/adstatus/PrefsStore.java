/*
 * Reads and writes one named SharedPreferences file of the application context that ContextHolder
 * holds. update gives a fresh editor to the caller's callback and applies it afterwards, so the
 * callback only puts values and never saves them itself.
 */
package com.qq.e.comm.plugin.adstatus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and edits the app context's SharedPreferences.
 */
final class PrefsStore {
    interface EditCallback {
        void edit(SharedPreferences.Editor editor);
    }

    private PrefsStore() {
    }

    private static SharedPreferences prefs(String prefsName) {
        // Relies on ContextHolder already holding a context, so every read and write must come
        // after the holder has been set up.
        Context context = ContextHolder.getInstance().getContext();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    static String getString(String prefsName, String key, String defaultValue) {
        return prefs(prefsName).getString(key, defaultValue);
    }

    static void update(String prefsName, EditCallback callback) {
        SharedPreferences.Editor editor = prefs(prefsName).edit();
        callback.edit(editor);
        // apply changes the in-memory values at once and writes to disk later, so a getString
        // right after update already sees the new value.
        editor.apply();
    }
}
