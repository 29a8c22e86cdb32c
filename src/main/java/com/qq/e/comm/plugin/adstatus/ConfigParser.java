/*
 * Turns the skaacfg text into a list of RuleConfig objects and returns it with an event code and a
 * sub-code for the caller to report. The event code is 2 on every path. Null or empty text gives
 * an empty list with sub-code 0. Text that does not parse as a JSON array gives a null list with
 * sub-code 1. A parsed array gives sub-code 0 even when some of its entries are skipped.
 */
package com.qq.e.comm.plugin.adstatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the skaacfg setting, a JSON array of rule objects.
 */
final class ConfigParser {
    /**
     * Carries the rules together with the codes that describe how parsing went, so a caller can
     * report the outcome and use the rules without a second check.
     */
    static final class Result {
        final List<RuleConfig> configs;
        final int eventCode;
        final int subCode;

        Result(List<RuleConfig> configs, int eventCode, int subCode) {
            this.configs = configs;
            this.eventCode = eventCode;
            this.subCode = subCode;
        }
    }

    private ConfigParser() {
    }

    /** Empty text gives an empty list; text that is not a JSON array gives a null list. */
    static Result parse(String text) {
        if (text == null || text.length() == 0) {
            return new Result(Collections.<RuleConfig>emptyList(), 2, 0);
        }
        JSONArray array;
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            return new Result(null, 2, 1);
        }
        // Sized to the array, but it can end up shorter because entries are skipped.
        List<RuleConfig> configs = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects or have no "id" are dropped without a trace; for [5,
            // {"pkg":"a"}, {"id":3}] only the rule with id 3 is kept.
            if (item == null || !item.has("id")) {
                continue;
            }
            RuleConfig config = new RuleConfig();
            config.id = item.optInt("id");
            // A missing pkg or pid stays null rather than empty, so a rule of type 2 with no pid
            // has the identity "2#null".
            config.packageName = item.optString("pkg", null);
            config.adType = item.optInt("type");
            config.placementId = item.optString("pid", null);
            // A missing limit reads as 0, which RuleConfig treats as no daily limit.
            config.limit = item.optInt("limit");
            configs.add(config);
        }
        return new Result(configs, 2, 0);
    }
}
