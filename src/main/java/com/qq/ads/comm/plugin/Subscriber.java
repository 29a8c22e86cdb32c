package com.qq.ads.comm.plugin;

import java.lang.ref.WeakReference;

/**
 * Receives the values published on a Channel while its owner is alive. The owner is kept weakly.
 */
public abstract class Subscriber<T> {

  final WeakReference<Object> owner;

  public Subscriber(Object owner) {
    this.owner = new WeakReference<>(owner);
  }

  public abstract void onNext(T value);
}
