/*
 * Tracks time played per callback key while telling the page to play or pause. play registers the
 * presenter under its request's key and starts the clock, pause finds the key through the
 * presenter, and the query methods read the same State by request. Every method that touches the
 * maps is synchronized on the class, and pause finds no state for a presenter that has not called
 * play.
 */
package com.qq.ads.comm.plugin;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays and pauses the ad video of a page through the presenter's WebBridge and keeps the
 * playback state per callback key. The position is the time played, in ms.
 */
final class VideoController {

  private static final Map<String, State> STATES = new HashMap<>();
  /**
   * Weak keys let a presenter that is no longer referenced elsewhere drop out of this map.
   */
  private static final Map<BaseAdPresenter, String> KEYS = new WeakHashMap<>();

  private VideoController() {
  }

  static synchronized void play(BaseAdPresenter presenter, Request request) {
    String key = request.getCallbackKey();
    KEYS.put(presenter, key);
    State state = STATES.get(key);
    if (state == null) {
      state = new State();
      STATES.put(key, state);
    }
    // A second play while already playing keeps the first start time, so the running span is not
    // lost.
    if (!state.playing) {
      state.playing = true;
      state.startedAt = SystemClock.elapsedRealtime();
    }
    send(presenter, "play");
  }

  static synchronized void pause(BaseAdPresenter presenter) {
    State state = STATES.get(KEYS.get(presenter));
    if (state != null && state.playing) {
      state.playing = false;
      // Adds the elapsed span: started at 10000 ms and paused at 13500 ms adds 3500.
      state.playedMs += SystemClock.elapsedRealtime() - state.startedAt;
    }
    send(presenter, "pause");
  }

  static synchronized boolean isPlaying(Request request) {
    State state = STATES.get(request.getCallbackKey());
    return state != null && state.playing;
  }

  static synchronized int getCurrentPosition(Request request) {
    State state = STATES.get(request.getCallbackKey());
    if (state == null) {
      return 0;
    }
    long played = state.playedMs;
    if (state.playing) {
      played += SystemClock.elapsedRealtime() - state.startedAt;
    }
    return (int) played;
  }

  /** Ready once the page has been asked to play. */
  static synchronized boolean isReady(Request request) {
    return STATES.containsKey(request.getCallbackKey());
  }

  private static void send(BaseAdPresenter presenter, String command) {
    WebBridge bridge = presenter.webBridge;
    if (bridge != null) {
      try {
        bridge.sendMessage(new JSONObject().put("video", command));
      } catch (JSONException ex) {
        // a string value cannot fail
      }
    }
  }

  private static final class State {
    boolean playing;
    long startedAt;
    long playedMs;
  }
}
