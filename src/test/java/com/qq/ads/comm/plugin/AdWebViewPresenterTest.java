/*
 * Tests AdWebViewPresenter using a WebBridge and an AdEventListener that record every call. The
 * tests cover how events published on CallbackManager channels reach the listener or the page, the
 * video commands and the played time counted on the main looper clock, a result parked until a JS
 * bridge is set, callbacks dropped after destroy, and the aoue switch for opening URLs. Each test
 * uses its own callback key, so one test's channels reach no other presenter.
 */
package com.qq.ads.comm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.comm.plugin.callback.biz.ARCallback;
import com.qq.e.comm.plugin.callback.biz.ApkCallback;
import com.qq.e.comm.plugin.callback.biz.DialogStateCallback;
import com.qq.e.comm.plugin.callback.biz.LPCallback;
import com.qq.e.comm.plugin.callback.biz.UIChangedCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewPresenterTest {

  /**
   * Both lists keep calls in arrival order, and the assertions compare whole lists, so an extra,
   * missing or reordered call fails a test.
   */
  private final List<String> events = new ArrayList<>();
  private final List<String> bridgeCalls = new ArrayList<>();

  private final WebBridge bridge = new WebBridge() {
    @Override
    public void loadUrl(String url) {
      bridgeCalls.add("load " + url);
    }

    @Override
    public void sendMessage(JSONObject message) {
      bridgeCalls.add("msg " + message);
    }
  };

  private final AdEventListener listener = new AdEventListener() {
    public void onDialogShow(int id) { events.add("dialogShow " + id); }
    public void onDialogDismiss(int id) { events.add("dialogDismiss " + id); }
    public void onLandingPageOpen() { events.add("lpOpen"); }
    public void onLandingPageClose() { events.add("lpClose"); }
    public void onApkStartInstall(String id) { events.add("install " + id); }
    public void onGoAppStore(String id) { events.add("appStore " + id); }
    public void onVideoLandingPageClicked() { events.add("videoLp"); }
    public void onPageLoadStart(String url) { events.add("loadStart " + url); }
    public void onPageLoadEnd(String cost) { events.add("loadEnd " + cost); }
  };

  @Before
  public void setUp() {
    // Resets the settings to empty before each test so that switches such as aoue take their
    // default; openUrlFollowsSwitch shows that the default allows opening.
    AppEnvironment.getInstance().setConfig(new JSONObject());
  }

  private AdWebViewPresenter create(String key, ApkInfo apk) {
    // The key is the callback key that the test later passes to CallbackManager.get to reach this
    // presenter's channels.
    Request request = new Request("id-" + key, key, new AdInfo("pos-1"), apk, listener);
    return new AdWebViewPresenter(bridge, request, true, null);
  }

  @Test
  public void forwardsPublishedEventsToListenerAndPage() {
    AdWebViewPresenter presenter = create("fwd", new ApkInfo("com.example.app"));
    DialogStateCallback dialog = CallbackManager.get("fwd", DialogStateCallback.class);
    dialog.onShow().publish(3);
    dialog.onDismiss().publish(3);
    LPCallback lp = CallbackManager.get("fwd", LPCallback.class);
    lp.onOpen().publish(null);
    lp.onClose().publish(null);
    // apk events are registered under the package name, not the callback key
    ApkCallback apk = CallbackManager.get("com.example.app", ApkCallback.class);
    apk.onStartInstall().publish(7);
    apk.onGoAppStore().publish(8);
    // Install events published under the callback key reach nothing: "install 9" is absent from
    // the expected list.
    CallbackManager.get("fwd", ApkCallback.class).onStartInstall().publish(9);
    presenter.notifyPageLoadStart("https://ad.example/");
    // The cost reaches the listener as the string "120", and load and video events arrive in the
    // order they were called.
    presenter.notifyPageLoadEnd(120);
    presenter.notifyVideoLandingPageClicked();
    assertEquals(Arrays.asList("dialogShow 3", "dialogDismiss 3", "lpOpen", "lpClose",
        "install 7", "appStore 8", "loadStart https://ad.example/", "loadEnd 120", "videoLp"),
        events);

    UIChangedCallback ui = CallbackManager.get("fwd", UIChangedCallback.class);
    // An empty URL and text that is not JSON are dropped; only the real URL and the parsed object
    // reach the bridge, the object as its JSON text.
    ui.onLoadUrl().publish("");
    ui.onLoadUrl().publish("https://ad.example/lp");
    ui.onMessage().publish("{not json");
    ui.onMessage().publish("{\"a\":1}");
    assertEquals(Arrays.asList("load https://ad.example/lp", "msg {\"a\":1}"), bridgeCalls);
  }

  @Test
  public void videoPlaybackSendsCommandsAndCountsPlayedTime() {
    AdWebViewPresenter presenter = create("video", null);
    // The presenter is not ready before the first play, and becomes ready with it.
    assertFalse(presenter.isReady());
    presenter.play();
    assertTrue(presenter.isReady());
    assertTrue(presenter.isPlaying());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    presenter.pause();
    assertFalse(presenter.isPlaying());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // Only playing time counts: 300 ms played, then 500 ms paused and not counted, gives 300; 200
    // ms more of play gives 500.
    assertEquals(300, presenter.getCurrentPosition());
    presenter.play();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(500, presenter.getCurrentPosition());
    // Each play and each pause sends exactly one video message to the page.
    assertEquals(Arrays.asList("msg {\"video\":\"play\"}", "msg {\"video\":\"pause\"}",
        "msg {\"video\":\"play\"}"), bridgeCalls);
  }

  @Test
  public void earlyResultIsParkedUntilJsBridgeIsSet() throws Exception {
    AdWebViewPresenter presenter = create("parked", null);
    CallbackManager.get("parked", ARCallback.class).onResult()
        .publish(new EventBuilder().setUrl("https://ad.example/").build());
    // pendingResult is private, so the test reads it by reflection.
    Field pending = AdWebViewPresenter.class.getDeclaredField("pendingResult");
    pending.setAccessible(true);
    assertNotNull(pending.get(presenter));
    // A null bridge leaves the result parked; the first non-null bridge takes it and clears the
    // field.
    presenter.setJsBridge(null);
    assertNotNull(pending.get(presenter));
    presenter.setJsBridge(new JsBridge() {
    });
    assertNull(pending.get(presenter));
  }

  @Test
  public void destroyDropsLandingPageAndUiCallbacks() {
    AdWebViewPresenter presenter = create("destroyed", null);
    // After destroy, landing-page and UI events reach neither the listener nor the bridge.
    presenter.destroy();
    CallbackManager.get("destroyed", LPCallback.class).onOpen().publish(null);
    CallbackManager.get("destroyed", UIChangedCallback.class).onLoadUrl().publish("https://x/");
    CallbackManager.get("destroyed", UIChangedCallback.class).onMessage().publish("{}");
    assertTrue(events.isEmpty());
    assertTrue(bridgeCalls.isEmpty());
  }

  @Test
  public void openUrlFollowsSwitch() throws Exception {
    AdWebViewPresenter presenter = create("open", null);
    assertTrue(presenter.openUrl("https://ad.example/"));
    // The switch is read at each call and not at construction, so changing the settings later
    // turns openUrl off for this existing presenter.
    AppEnvironment.getInstance().setConfig(new JSONObject().put("aoue", 0));
    assertFalse(presenter.openUrl("https://ad.example/"));
  }
}
