package com.qq.ads.comm.plugin;

/**
 * Feature switches, read from the settings.
 */
final class FeatureSwitch {

  private FeatureSwitch() {
  }

  /** Whether video download errors are reported (setting "vdle", on by default). */
  static boolean isVideoDownloadEnabled() {
    return AppEnvironment.getInstance().getConfig().getInt("vdle", 1) != 0;
  }
}
