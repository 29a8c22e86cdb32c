package com.qq.ads.comm.plugin;

import java.util.UUID;

/**
 * This process's session: a random id and the time it started, created once.
 */
final class SessionInfo {

  private static final SessionInfo CURRENT =
      new SessionInfo(UUID.randomUUID().toString(), System.currentTimeMillis());

  final String id;
  final long startTime;

  private SessionInfo(String id, long startTime) {
    this.id = id;
    this.startTime = startTime;
  }

  static SessionInfo current() {
    return CURRENT;
  }
}
