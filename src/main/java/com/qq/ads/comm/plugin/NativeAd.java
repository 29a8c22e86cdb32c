package com.qq.ads.comm.plugin;

/**
 * Named only by signatures whose bodies are hidden behind pro; it holds nothing here.
 */
class NativeAd {
}
