package com.qq.ads.comm.plugin;

/**
 * Receives the events of an ad shown in a web view.
 */
public interface AdEventListener {

  void onDialogShow(int id);

  void onDialogDismiss(int id);

  void onLandingPageOpen();

  void onLandingPageClose();

  void onApkStartInstall(String id);

  void onGoAppStore(String id);

  void onVideoLandingPageClicked();

  void onPageLoadStart(String url);

  void onPageLoadEnd(String cost);
}
