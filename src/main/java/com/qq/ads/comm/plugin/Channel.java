package com.qq.ads.comm.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One callback event: publish() hands the value to every subscriber whose owner is still alive,
 * on the publishing thread. Subscribers whose owner is gone are dropped.
 */
public final class Channel<T> {

  private final List<Subscriber<T>> subscribers = new CopyOnWriteArrayList<>();

  public void subscribe(Subscriber<T> subscriber) {
    this.subscribers.add(subscriber);
  }

  public void publish(T value) {
    for (Subscriber<T> subscriber : this.subscribers) {
      if (subscriber.owner.get() == null) {
        this.subscribers.remove(subscriber);
      } else {
        subscriber.onNext(value);
      }
    }
  }
}
