/*
 * Groups static environment checks, each of which hands its argument to pro.getZresult with a
 * fixed numeric code and returns that boolean. A helper reads a text file into one string.
 */
package com.qq.ads.comm.plugin;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import yaq.pro;

public class EnvironmentChecker {
  private static String readFileToString(String filename) throws IOException {
    BufferedReader reader = null;
    // The separator starts empty and becomes a newline after the first line, so lines are joined
    // with no trailing newline: lines a and b give "a", newline, "b", and an empty file gives an
    // empty string.
    String separator = "";
    try {
      StringBuilder builder = new StringBuilder();
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), CharsetUtil.DEFAULT_CHARSET));
      String line = reader.readLine();

      for (; line != null; line = reader.readLine()) {
        builder.append(separator);
        builder.append(line);
        separator = "\n";
      }

      return builder.toString();
    } finally {
      // The reader is closed whether reading succeeds or throws; an IOException from reading or
      // closing reaches the caller.
      if (reader != null) {
        reader.close();
      }
    }
  }

  public static boolean checkEnvironment(Context context) {
    return pro.getZresult(446, 1, context);
  }

  private static boolean checkInstalled(Context context) throws IllegalStateException {
    return pro.getZresult(445, 1, context);
  }

  private static boolean checkLevel(int level) throws IOException {
    return pro.getZresult(444, 1, level);
  }

  private static boolean checkContext(Context context) {
    return pro.getZresult(443, 1, context);
  }

  private static boolean checkStatusCode(int code) throws IOException {
    return pro.getZresult(442, 1, code);
  }
}
