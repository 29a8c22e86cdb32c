package com.qq.e.comm.plugin.callback.biz;

/**
 * Video download errors of an ad; it raises no events here.
 */
public interface VideoDownloadErrorCallback {
}
