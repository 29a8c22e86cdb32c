/*
 * Static APK file helpers, each of which passes its arguments to pro with a fixed numeric code and
 * the value 1. The void helpers use getVresult, the boolean checks use getZresult, and the
 * temporary-file lookup uses getobjresult.
 */
package com.qq.e.comm.plugin.apkmanager;

import com.qq.ads.comm.plugin.DownloadInfo;

import java.io.File;

import yaq.pro;

class ApkFileUtils {
  static void deleteFile(File src) {
    pro.getVresult(501, 1, src);
  }

  private static final void saveApkInfo(File file, long length, String pkgName) {
    pro.getVresult(502, 1, file, length, pkgName);
  }

  private static boolean checkCacheValid() {
    return pro.getZresult(503, 1);
  }

  private static boolean checkDownloadResult(ApkDownloadTask task, long length, File file, int responseCode) {
    return pro.getZresult(504, 1, task, length, file, responseCode);
  }

  static boolean verifyApk(ApkDownloadTask task, DownloadInfo info, File targetFile) {
    return pro.getZresult(505, 1, task, info, targetFile);
  }

  static boolean verifyApkFile(ApkDownloadTask task, File targetFile) {
    return pro.getZresult(506, 1, task, targetFile);
  }

  private static File getTempFile(File file) {
    // The returned object is cast to File, so any other type would throw ClassCastException here.
    return (File) pro.getobjresult(507, 1, file);
  }
}
