package com.qq.ads.comm.plugin;

/**
 * Switches of the SDK, read from the settings.
 */
final class SdkSwitch {

  private SdkSwitch() {
  }

  /** Whether the presenter may open URLs (setting "aoue", on by default). */
  static boolean isOpenUrlEnabled() {
    return AppEnvironment.getInstance().getConfig().getInt("aoue", 1) != 0;
  }
}
