package com.qq.ads.comm.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive. A file with no entry, such as one that is not a zip archive, or an entry
 * whose path leads out of the target folder fails the whole unzip.
 */
public final class ZipUtils {
    private ZipUtils() {
    }

    public static boolean unzip(String zip, String dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            File root = new File(dir).getCanonicalFile();
            boolean read = false;
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                read = true;
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(root.toPath())) {
                    return false;
                }
                File folder = entry.isDirectory() ? target : target.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    return false;
                }
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                }
            }
            return read;
        } catch (IOException err) {
            return false;
        }
    }
}
