package com.qq.ads.comm.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File chores of the plugin loader. Copy and move replace an existing target.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file or a folder with all it holds; a symbolic link is removed, not followed. */
    public static void deleteFile(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** A failed copy is not reported: callers check the target afterwards. */
    public static void copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException err) {
        }
    }

    public static boolean moveFile(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException err) {
            return false;
        }
    }
}
