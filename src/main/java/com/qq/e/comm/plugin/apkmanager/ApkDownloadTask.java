package com.qq.e.comm.plugin.apkmanager;

/**
 * Named only by signatures whose bodies are hidden behind pro; it holds nothing here.
 */
class ApkDownloadTask {
}
