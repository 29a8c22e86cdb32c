package com.qq.ads.comm.plugin;

/**
 * The app an app ad installs.
 */
public class ApkInfo {

  private final String packageName;

  public ApkInfo(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return this.packageName;
  }
}
