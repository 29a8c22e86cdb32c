package com.qq.e.comm.plugin.adstatus;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts loads per rule identity and day against the rule's limit.
 */
final class FrequencyLimiter {
    private static final String PREFS_NAME = "com.qq.e.a.freq";
    private static final FrequencyLimiter INSTANCE = new FrequencyLimiter();

    private FrequencyLimiter() {
    }

    static FrequencyLimiter getInstance() {
        return INSTANCE;
    }

    /** Returns 0 and counts one load while today's limit is not reached, else 601. */
    synchronized int check(RuleConfig rule) {
        final String key = rule.identity();
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Stored as "day:count"; a count of another day starts again at 0.
        String stored = PrefsStore.getString(PREFS_NAME, key, "");
        int count = 0;
        if (stored.startsWith(today + ":")) {
            count = Integer.parseInt(stored.substring(today.length() + 1));
        }
        if (rule.limit > 0 && count >= rule.limit) {
            return 601;
        }
        final int next = count + 1;
        PrefsStore.update(PREFS_NAME, new PrefsStore.EditCallback() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString(key, today + ":" + next);
            }
        });
        return 0;
    }
}
