package com.qq.ads.comm.plugin;

/**
 * One ad shown in a web view: its id, the key its callbacks are registered under, the ad and,
 * for an app ad, the app to install.
 */
public class Request {

  private final String id;
  private final String callbackKey;
  private final AdInfo adInfo;
  private final ApkInfo apkInfo;
  private final AdEventListener listener;

  public Request(String id, String callbackKey, AdInfo adInfo, ApkInfo apkInfo,
      AdEventListener listener) {
    this.id = id;
    this.callbackKey = callbackKey;
    this.adInfo = adInfo;
    this.apkInfo = apkInfo;
    this.listener = listener;
  }

  public String getId() {
    return this.id;
  }

  public String getCallbackKey() {
    return this.callbackKey;
  }

  public AdInfo getAdInfo() {
    return this.adInfo;
  }

  public boolean isAppAd() {
    return this.apkInfo != null;
  }

  public ApkInfo getApkInfo() {
    return this.apkInfo;
  }

  public AdEventListener getListener() {
    return this.listener;
  }
}
