package com.qq.ads.comm.plugin;

import com.qq.e.comm.plugin.adstatus.ContextHolder;

import java.io.File;

/**
 * The plugin's folders under the app's files dir, created on first use.
 */
public final class StorageDirs {
    private StorageDirs() {
    }

    public static File getDownloadDir() {
        return dir("download");
    }

    public static File getInstallDir() {
        return dir("plugin");
    }

    private static File dir(String name) {
        File dir = new File(ContextHolder.getInstance().getContext().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
