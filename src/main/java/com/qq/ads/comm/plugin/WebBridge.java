package com.qq.ads.comm.plugin;

import org.json.JSONObject;

/**
 * The web view a presenter drives: loads URLs and sends messages to the page.
 */
public interface WebBridge {

  void loadUrl(String url);

  void sendMessage(JSONObject message);
}
