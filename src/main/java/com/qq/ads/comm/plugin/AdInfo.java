package com.qq.ads.comm.plugin;

/**
 * The ad placement a request is for.
 */
public class AdInfo {

  private final String posId;

  public AdInfo(String posId) {
    this.posId = posId;
  }

  public String getPosId() {
    return this.posId;
  }
}
