package com.qq.ads.comm.plugin;

import com.qq.e.comm.plugin.callback.biz.VideoDownloadErrorCallback;

import java.util.List;

/**
 * Base of the ad presenters: holds the bridges to the page and the request the presenter serves.
 */
public abstract class BaseAdPresenter {

  protected WebBridge webBridge;
  protected JsBridge jsBridge;
  protected boolean videoErrorRegistered;
  private final Request request;

  public BaseAdPresenter(WebBridge webBridge, Request request, AdInfo adInfo,
      List<Handler<?>> handlers) {
    this.webBridge = webBridge;
    this.request = request;
    if (FeatureSwitch.isVideoDownloadEnabled()) {
      CallbackManager.get(request.getCallbackKey(), VideoDownloadErrorCallback.class);
      this.videoErrorRegistered = true;
    }
  }

  public AdEventListener getListener() {
    return this.request.getListener();
  }

  public void setJsBridge(JsBridge bridge) {
    this.jsBridge = bridge;
  }

  public void destroy() {
    this.webBridge = null;
    this.jsBridge = null;
  }

  /**
   * Handler of a presenter event, handed in by the presenter's caller.
   */
  public interface Handler<T> {
  }
}
