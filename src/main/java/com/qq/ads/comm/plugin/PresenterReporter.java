package com.qq.ads.comm.plugin;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports presenter events. The report server is not here: each report is one log line, a JSON
 * object.
 */
final class PresenterReporter {

  private static final String TAG = "AdPresenter";

  private PresenterReporter() {
  }

  static void reportCreated(String id, String posId, boolean autoPlay, SessionInfo session) {
    try {
      JSONObject json = new JSONObject().put("event", "created").put("id", id)
          .put("posId", posId).put("autoPlay", autoPlay).put("session", session.id)
          .put("sessionStart", session.startTime);
      Log.i(TAG, json.toString());
    } catch (JSONException ex) {
      // string, boolean and long values cannot fail
    }
  }
}
