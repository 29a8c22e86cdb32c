/*
 * Holds one embedded RSA public key in Base64 X.509 form. stripPemHeaders normalizes a key string,
 * matchesPublicKey compares a normalized string with the embedded text, and getPublicKey parses
 * the embedded key once and caches it. The public verify methods pass their strings to
 * pro.getZresult with fixed codes and return its boolean.
 */
package com.qq.ads.comm.plugin;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import yaq.pro;

public final class RsaKeyVerifier {
  /**
   * volatile so that a key published inside the lock is seen fully built by threads that read it
   * without locking.
   */
  private static volatile PublicKey publicKey;

  private RsaKeyVerifier() {
  }

  private static boolean matchesPublicKey(String keyString) {
    String key = stripPemHeaders(keyString);
    String targetKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwgsc9S8U5UOFV0Buivj4C88hTIlEKeELp32agIZMAtg/K+hMjXf1pQJcYEOqML4pFyWSp9N45rvfKDiZh3LMmy6+2OwmceCW4vvHNZOxepURIfzKPXKU6ogbIxYuXzSGY9vEWgdRqEosscGOIZ4PZ/DkOaTvtxj/zjSTcFKNRck7pcOI5ipG4TLFFBTvC/R3Hc1LE+SyC6Tcyrsw4eH6Z2Rx7H0mp6plkjwjWEZTu9KPQCXlK8ZfOdDHZyFkdIcXWv3pb5jcu4bFZ4Z7lNUSWhKW00kUALvJh+Y+yD7cfhFkiug9m8Ly6GBp2K0VsXNCV1Y43ek1nK3ll8hfUXWKUwIDAQAB";
    // The comparison is exact text after normalization, so the same key with other line breaks or
    // with PEM markers still matches.
    return targetKey.equals(key);
  }

  private static PublicKey parsePublicKey(String keyString) throws Exception {
    String key = stripPemHeaders(keyString);
    // Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException, and bytes that
    // are not an X.509 RSA key make generatePublic throw; both reach the caller.
    byte[] decoded = Base64.decode(key, 0);
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
    KeyFactory fact = KeyFactory.getInstance("RSA");
    return fact.generatePublic(keySpec);
  }

  private static String stripPemHeaders(String pemKey) {
    // Removes both PEM marker lines and all whitespace, e.g. a header, the lines AB and CD, and a
    // footer become ABCD.
    return pemKey.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s+", "");
  }

  private static PublicKey getPublicKey() throws Exception {
    // Double-checked locking: the outer test skips the lock once the key is cached, and the inner
    // test stops two threads that both saw null from parsing twice.
    if (publicKey == null) {
      synchronized(RsaKeyVerifier.class) {
        if (publicKey == null) {
          publicKey = parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwgsc9S8U5UOFV0Buivj4C88hTIlEKeELp32agIZMAtg/K+hMjXf1pQJcYEOqML4pFyWSp9N45rvfKDiZh3LMmy6+2OwmceCW4vvHNZOxepURIfzKPXKU6ogbIxYuXzSGY9vEWgdRqEosscGOIZ4PZ/DkOaTvtxj/zjSTcFKNRck7pcOI5ipG4TLFFBTvC/R3Hc1LE+SyC6Tcyrsw4eH6Z2Rx7H0mp6plkjwjWEZTu9KPQCXlK8ZfOdDHZyFkdIcXWv3pb5jcu4bFZ4Z7lNUSWhKW00kUALvJh+Y+yD7cfhFkiug9m8Ly6GBp2K0VsXNCV1Y43ek1nK3ll8hfUXWKUwIDAQAB");
        }
      }
    }

    return publicKey;
  }

  public static boolean verify(String origin, String sign) {
    return pro.getZresult(147, 1, origin, sign);
  }

  public static boolean verifyWith(String rsaKey, String origin, String sign) {
    return pro.getZresult(148, 1, rsaKey, origin, sign);
  }
}
