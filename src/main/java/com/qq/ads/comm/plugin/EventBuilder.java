package com.qq.ads.comm.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the PluginResult of a page event.
 */
public class EventBuilder {

  private final JSONObject json = new JSONObject();

  public EventBuilder setUrl(String url) {
    try {
      this.json.put("url", url);
    } catch (JSONException ex) {
      // a string value cannot fail
    }
    return this;
  }

  public EventBuilder setTimes(long dialogId, long createdAt) {
    try {
      this.json.put("dialogId", dialogId).put("createdAt", createdAt);
    } catch (JSONException ex) {
      // a long value cannot fail
    }
    return this;
  }

  public PluginResult build() {
    return new PluginResult(this.json);
  }
}
