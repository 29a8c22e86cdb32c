package com.qq.ads.comm.plugin;

import org.json.JSONObject;

/**
 * A result sent to the page, as JSON.
 */
public class PluginResult {

  public final JSONObject data;

  public PluginResult(JSONObject data) {
    this.data = data;
  }
}
