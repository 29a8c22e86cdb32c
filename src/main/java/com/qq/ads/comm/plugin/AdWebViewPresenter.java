/*
 * Connects one ad request's callback channels to a web bridge, a JS bridge and an ad event
 * listener. The constructor subscribes to dialog, landing-page, APK, result and UI channels, which
 * it looks up in CallbackManager by the request's callback key; the APK channel is looked up by
 * package name instead. Results from the AR channel are held in pendingResult until setJsBridge
 * attaches a bridge, and all results go out through sendResult. destroy removes the timer,
 * landing-page, result and UI channels by the same key, and the video methods delegate to
 * VideoController with this request.
 */
package com.qq.ads.comm.plugin;

import android.text.TextUtils;

import com.qq.e.comm.plugin.callback.biz.ARCallback;
import com.qq.e.comm.plugin.callback.biz.ApkCallback;
import com.qq.e.comm.plugin.callback.biz.DialogStateCallback;
import com.qq.e.comm.plugin.callback.biz.LPCallback;
import com.qq.e.comm.plugin.callback.biz.TimerStateCallback;
import com.qq.e.comm.plugin.callback.biz.UIChangedCallback;
import com.qq.e.comm.plugin.callback.biz.VideoDownloadErrorCallback;

import java.util.List;

import org.json.JSONObject;

import yaq.pro;

public class AdWebViewPresenter extends BaseAdPresenter {

  /**
   * Holds only the latest result that arrived while jsBridge was null, so a newer result
   * overwrites an older undelivered one; setJsBridge sends it and then clears it.
   */
  private PluginResult pendingResult;
  private final boolean autoPlay;
  protected final Request adData;

  /**
   * The landing-page and APK registrations subscribe only if getListener() already returns a
   * listener at this point in construction, and nothing else calls them, so a listener that is
   * missing here gets none of those events.
   */
  public AdWebViewPresenter(WebBridge webBridge, Request adData, boolean autoPlay,
      List<BaseAdPresenter.Handler<?>> handlers) {
    super(webBridge, adData, adData.getAdInfo(), handlers);
    this.autoPlay = autoPlay;
    this.adData = adData;
    this.registerDialogCallbacks(adData);
    this.registerLandingPageCallbacks(adData);
    this.registerApkCallbacks(adData);
    this.bindPendingResult();
    this.registerUiCallbacks(adData);
    PresenterReporter.reportCreated(adData.getId(), adData.getAdInfo().getPosId(), autoPlay,
        SessionInfo.current());
  }

  @Override
  public void destroy() {
    super.destroy();
    // The video download error channel is removed only when the feature switch is on and the
    // registration flag is set; the other four channels are always removed.
    if (FeatureSwitch.isVideoDownloadEnabled() && this.videoErrorRegistered) {
      CallbackManager.remove(this.adData.getCallbackKey(), VideoDownloadErrorCallback.class);
    }
    CallbackManager.remove(this.adData.getCallbackKey(), TimerStateCallback.class);
    CallbackManager.remove(this.adData.getCallbackKey(), LPCallback.class);
    CallbackManager.remove(this.adData.getCallbackKey(), ARCallback.class);
    CallbackManager.remove(this.adData.getCallbackKey(), UIChangedCallback.class);
  }

  /**
   * Subscribes to the AR result channel for this callback key; each result goes straight to
   * sendResult when a JS bridge exists and is otherwise parked in pendingResult.
   */
  private void bindPendingResult() {
    ARCallback arCallback = CallbackManager.get(this.adData.getCallbackKey(), ARCallback.class);
    arCallback.onResult().subscribe(new Subscriber<PluginResult>(this) {
      @Override
      public void onNext(PluginResult result) {
        // keep the result until a JS bridge is attached
        if (AdWebViewPresenter.this.jsBridge == null) {
          AdWebViewPresenter.this.pendingResult = result;
        } else {
          AdWebViewPresenter.this.sendResult(result);
        }
      }
    });
  }

  public boolean getAutoPlay() {
    return this.autoPlay;
  }

  public void play() {
    VideoController.play(this, this.adData);
  }

  public void pause() {
    VideoController.pause(this);
  }

  public boolean isPlaying() {
    return VideoController.isPlaying(this.adData);
  }

  public int getCurrentPosition() {
    return VideoController.getCurrentPosition(this.adData);
  }

  public boolean isReady() {
    return VideoController.isReady(this.adData);
  }

  private void registerDialogCallbacks(Request adData) {
    if (adData != null) {
      DialogStateCallback callback = CallbackManager
          .get(adData.getCallbackKey(), DialogStateCallback.class);
      callback.onShow().subscribe(new Subscriber<Integer>(this) {
        @Override
        public void onNext(Integer id) {
          AdEventListener listener = AdWebViewPresenter.this.getListener();
          if (listener != null) {
            listener.onDialogShow(id);
          }

        }
      });
      callback.onDismiss().subscribe(new Subscriber<Integer>(this) {
        @Override
        public void onNext(Integer id) {
          AdEventListener listener = AdWebViewPresenter.this.getListener();
          if (listener != null) {
            listener.onDialogDismiss(id);
          }

        }
      });
    }
  }

  /**
   * Stamps the dialog id and creation time onto the builder before building, then sends at once
   * without checking for a JS bridge.
   */
  public void dispatchEvent(EventBuilder eventBuilder, long dialogId, long createdAt) {
    eventBuilder.setTimes(dialogId, createdAt);
    sendResult(eventBuilder.build());
  }

  public void notifyVideoLandingPageClicked() {
    AdEventListener listener = this.getListener();
    if (listener != null) {
      listener.onVideoLandingPageClicked();
    }

  }

  /**
   * Returns true only when the switch is on and the URL has been wrapped in an event and sent;
   * false means nothing was sent and the caller must handle the URL.
   */
  public boolean openUrl(String url) {
    if (SdkSwitch.isOpenUrlEnabled()) {
      PluginResult data = (new EventBuilder()).setUrl(url).build();
      sendResult(data);
      return true;
    } else {
      return false;
    }
  }

  public void notifyPageLoadEnd(int cost) {
    AdEventListener listener = this.getListener();
    if (listener != null) {
      // The cost reaches the listener as text, for example 250 becomes "250".
      listener.onPageLoadEnd(String.valueOf(cost));
    }

  }

  public void notifyPageLoadStart(String url) {
    AdEventListener listener = this.getListener();
    if (listener != null) {
      listener.onPageLoadStart(url);
    }

  }

  private void registerUiCallbacks(Request adData) {
    if (adData != null) {
      UIChangedCallback ch = CallbackManager
          .get(adData.getCallbackKey(), UIChangedCallback.class);
      ch.onLoadUrl().subscribe(new Subscriber<String>(this) {
        @Override
        public void onNext(String url) {
          // Null or empty URLs are dropped, and any exception from loadUrl is swallowed so that
          // one bad URL does not end the subscription.
          if (!TextUtils.isEmpty(url)) {
            WebBridge bridge = AdWebViewPresenter.this.webBridge;
            if (bridge != null) {
              try {
                bridge.loadUrl(url);
              } catch (Exception ex) {
                // ignored
              }
            }
          }

        }
      });
      ch.onMessage().subscribe(new Subscriber<String>(this) {
        @Override
        public void onNext(String data) {
          // The payload must parse as a JSON object; a string such as "abc" throws JSONException,
          // which is caught, and that message is dropped.
          if (!TextUtils.isEmpty(data) && AdWebViewPresenter.this.webBridge != null) {
            try {
              JSONObject resp = new JSONObject(data);
              AdWebViewPresenter.this.webBridge.sendMessage(resp);
            } catch (Exception ex) {
              // ignored
            }
          }

        }
      });
    }
  }

  /**
   * Flushes the parked result once the base class has stored the bridge; passing a null bridge
   * keeps the parked result for a later call.
   */
  @Override
  public void setJsBridge(JsBridge bridge) {
    super.setJsBridge(bridge);
    if (this.pendingResult != null && this.jsBridge != null) {
      this.sendResult(this.pendingResult);
      this.pendingResult = null;
    }

  }

  private void registerApkCallbacks(Request adData) {
    // Only app ads with a non-empty package name subscribe, and these events are keyed by package
    // name rather than by the request's callback key.
    if (adData != null && adData.isAppAd()) {
      AdEventListener listener = this.getListener();
      if (listener != null) {
        ApkInfo apkInfo = adData.getApkInfo();
        if (apkInfo != null) {
          String key = apkInfo.getPackageName();
          if (!TextUtils.isEmpty(key)) {
            ApkCallback callback = CallbackManager.get(key, ApkCallback.class);
            callback.onStartInstall().subscribe(new Subscriber<Integer>(this) {
              @Override
              public void onNext(Integer id) {
                AdEventListener listener = AdWebViewPresenter.this.getListener();
                if (listener != null) {
                  // The install id reaches the listener as a decimal string.
                  listener.onApkStartInstall(String.valueOf(id));
                }

              }
            });
            callback.onGoAppStore().subscribe(new Subscriber<Integer>(this) {
              @Override
              public void onNext(Integer id) {
                AdEventListener listener = AdWebViewPresenter.this.getListener();
                if (listener != null) {
                  listener.onGoAppStore(String.valueOf(id));
                }

              }
            });
          }
        }
      }
    }

  }

  private void registerLandingPageCallbacks(Request adData) {
    if (adData != null) {
      AdEventListener listener = this.getListener();
      if (listener != null) {
        LPCallback callback = CallbackManager.get(adData.getCallbackKey(), LPCallback.class);
        callback.onOpen().subscribe(new Subscriber<Void>(this) {
          @Override
          public void onNext(Void aVoid) {
            AdWebViewPresenter.this.getListener().onLandingPageOpen();
          }
        });
        callback.onClose().subscribe(new Subscriber<Void>(this) {
          @Override
          public void onNext(Void aVoid) {
            AdWebViewPresenter.this.getListener().onLandingPageClose();
          }
        });
      }
    }

  }

  /**
   * Passes this presenter and the result to pro.getVresult with the fixed arguments 180 and 0;
   * callers choose whether to wait for a JS bridge first.
   */
  private void sendResult(PluginResult data) {
    pro.getVresult(180, 0, this, data);
  }
}
