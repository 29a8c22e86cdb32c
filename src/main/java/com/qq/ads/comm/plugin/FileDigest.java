/*
 * Streams the file through MD5 in 8 KB chunks and formats the digest as hex; a failure to open or
 * read the file gives null instead of an exception.
 */
package com.qq.ads.comm.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's content as 32 lower-case hex digits, or null when the file cannot be read.
 */
public final class FileDigest {
    private FileDigest() {
    }

    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                digest.update(buffer, 0, count);
            }
            // Signum 1 makes BigInteger treat the 16 bytes as unsigned, and %032x pads with
            // leading zeros, so a digest starting with a zero byte still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException err) {
            return null;
        }
    }
}
