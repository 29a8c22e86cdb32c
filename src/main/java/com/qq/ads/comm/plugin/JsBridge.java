package com.qq.ads.comm.plugin;

/**
 * The page's JavaScript bridge; results for the page wait until one is set.
 */
public interface JsBridge {
}
