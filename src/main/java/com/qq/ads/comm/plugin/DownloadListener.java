package com.qq.ads.comm.plugin;

import java.io.File;

/**
 * Told on a background thread how a download ended.
 */
public interface DownloadListener {
    void onComplete(File file, long size);

    void onFailed(DownloadError error);
}
