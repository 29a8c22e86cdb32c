package com.qq.ads.comm.plugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one callback instance per key and callback interface. Each instance is a proxy whose
 * methods each return their own Channel, the same one on every call.
 */
public final class CallbackManager {

  private static final Map<Class<?>, Map<String, Object>> CALLBACKS = new HashMap<>();

  private CallbackManager() {
  }

  public static synchronized <T> T get(String key, Class<T> type) {
    Map<String, Object> byKey = CALLBACKS.get(type);
    if (byKey == null) {
      byKey = new HashMap<>();
      CALLBACKS.put(type, byKey);
    }
    Object callback = byKey.get(key);
    if (callback == null) {
      callback = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
          new ChannelHandler(type));
      byKey.put(key, callback);
    }
    return type.cast(callback);
  }

  /** Forgets the instance; a later get() returns a fresh one with new channels. */
  public static synchronized void remove(String key, Class<?> type) {
    Map<String, Object> byKey = CALLBACKS.get(type);
    if (byKey != null) {
      byKey.remove(key);
    }
  }

  private static final class ChannelHandler implements InvocationHandler {

    private final Class<?> type;
    private final Map<Method, Channel<?>> channels = new HashMap<>();

    ChannelHandler(Class<?> type) {
      this.type = type;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          default:
            return this.type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
      }
      Channel<?> channel = this.channels.get(method);
      if (channel == null) {
        channel = new Channel<>();
        this.channels.put(method, channel);
      }
      return channel;
    }
  }
}
