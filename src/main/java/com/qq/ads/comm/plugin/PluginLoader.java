package com.qq.ads.comm.plugin;

import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import yaq.pro;

public abstract class PluginLoader {
    private final AtomicBoolean running = new AtomicBoolean(false);
    private String archiveName;
    private int retries = 0;
    private final Queue<LoadListener> callbacks = new ConcurrentLinkedQueue<LoadListener>();
    private int version = -1;
    private String expectedMd5;
    private final AtomicInteger status = new AtomicInteger(0);

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private String pluginFileName;
    private String downloadUrl;
    private JSONObject cachedConfig;
    private String defaultConfig;

    protected PluginLoader(String fileName, String config) {
        try {
            this.pluginFileName = StringEncoder.encode(fileName);
            this.defaultConfig = StringEncoder.encode(config);
            status.compareAndSet(0, 1);
        } catch (Throwable err) {
        }
    }

    public final boolean isLoaded() {
        return status.get() == 7;
    }

    public final int getVersion() {
        return version;
    }

    protected final String getPluginFileName() {
        return pluginFileName;
    }

    protected File resolveFile(File installDir, String config) {
        return installDir;
    }

    protected boolean shouldVerify() {
        return true;
    }

    private JSONObject loadConfig() {
        String localConfig = getLocalConfig();
        try {
            if (!TextUtils.isEmpty(localConfig)) {
                JSONObject json = new JSONObject(localConfig);
                int version = json.optInt("v", 0);
                int minVersion = json.optInt("msv", Integer.MAX_VALUE);
                int current = getCurrentVersion();
                if (minVersion <= current && version >= current) {
                    return json;
                }
            }
        } catch (JSONException err) {
        }
        try {
            return new JSONObject(defaultConfig);
        } catch (JSONException err) {
            return null;
        }
    }

    protected abstract int getPluginType();

    protected abstract String getRemoteUrl();

    protected abstract String getLocalConfig();

    protected abstract int getCurrentVersion();

    public int getStatus() {
        return status.get();
    }

    private void download() {
        final File downloadDir = StorageDirs.getDownloadDir();
        File archive = new File(downloadDir, archiveName);
        if (archive.exists()) {
            archive.delete();
        }
        DownloadRequest request = new DownloadRequest.Builder()
                .setDirectory(downloadDir)
                .setFileName(archiveName)
                .setResumable(false)
                .setUrl(downloadUrl)
                .setShowNotification(false)
                .build();
        DownloadManager.getInstance().download(request, new DownloadListener() {
            @Override
            public void onComplete(File file, long size) {
                PluginLoader loader = PluginLoader.this;
                File unzipDir = loader.resolveFile(downloadDir, loader.expectedMd5);
                boolean separateDir = !unzipDir.equals(downloadDir);
                if (ZipUtils.unzip(file.getAbsolutePath(), unzipDir.getAbsolutePath())) {
                    if (separateDir && !PluginLoader.this.installFile(unzipDir, downloadDir)) {
                        PluginLoader.this.notifyResult(3);
                        PluginLoader.this.reportError(9130104, "install error");
                        file.delete();
                        return;
                    }
                    final File pluginFile = PluginLoader.this.getPluginFile();
                    if (pluginFile != null) {
                        ThreadPools.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                PluginLoader.this.installPlugin(pluginFile);
                            }
                        });
                    } else {
                        PluginLoader.this.notifyResult(3);
                        PluginLoader.this.reportError(9130104, "invalid");
                    }
                } else {
                    if (separateDir) {
                        FileUtils.deleteFile(unzipDir);
                    }
                    PluginLoader.this.notifyResult(3);
                    PluginLoader.this.reportError(9130104, "unzip error");
                }
                file.delete();
            }

            @Override
            public void onFailed(DownloadError error) {
                PluginLoader.this.notifyResult(3);
                PluginLoader.this.reportError(9130104, error.getCode() + "#" + error.getMessage());
            }
        });
    }

    private File getPluginFile() {
        File installFile = new File(StorageDirs.getInstallDir(), pluginFileName);
        if (isValidFile(installFile)) {
            return installFile;
        }

        File downloadFile = new File(StorageDirs.getDownloadDir(), pluginFileName);
        FileUtils.copyFile(downloadFile, installFile);
        if (isValidFile(installFile)) {
            return installFile;
        }
        installFile.delete();
        return null;
    }

    private boolean isValidFile(File file) {
        if (!file.exists()) {
            return false;
        }
        String md5 = FileDigest.computeMd5(file);
        return TextUtils.equals(md5, expectedMd5);
    }

    private void notifySuccess() {
        status.compareAndSet(2, 7);
        running.compareAndSet(false, true);
        while (true) {
            LoadListener callback = callbacks.poll();
            if (callback == null) {
                break;
            }
            callback.onSuccess();
        }
    }

    private void notifyResult(int result) {
        status.compareAndSet(2, result);
        running.compareAndSet(true, false);
        while (true) {
            LoadListener callback = callbacks.poll();
            if (callback == null) {
                break;
            }
            callback.onFinish(result == 3);
        }
    }

    public final void load(final LoadListener listener, final boolean isRetry) {
        if (status.get() == 0) {
            if (listener != null) {
                listener.onFinish(false);
            }
            return;
        }
        if (isLoaded()) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        if (listener != null) {
            callbacks.add(listener);
        }
        if (isLoaded()) {
            notifySuccess();
            return;
        }
        if (!this.running.compareAndSet(false, true)) {
            return;
        }
        status.set(2);
        if (isRetry && !isMainThread()) {
            runLoad(true);
        } else {
            ThreadPools.executor.submit(new Runnable() {
                @Override
                public void run() {
                    runLoad(isRetry);
                }
            });
        }
    }

    private void reportError(int type, String detail) {
        ParamBundle extras = (TextUtils.isEmpty(detail) ? null : new ParamBundle().put("msg", detail));
        PluginReporter.report(type, null, version, getPluginType(), extras);
    }

    private boolean installFile(File downloadDir, File targetDir) {
        File downloadFile = new File(downloadDir, pluginFileName);
        if (!downloadFile.exists() || !downloadFile.isFile()) {
            FileUtils.deleteFile(downloadDir);
            return false;
        }

        File installFile = new File(targetDir, pluginFileName);
        if (installFile.exists()) {
            boolean deleted = installFile.delete();
            if (!deleted) {
                FileUtils.deleteFile(downloadDir);
                return false;
            }
        }

        boolean moved = FileUtils.moveFile(downloadFile, installFile);
        FileUtils.deleteFile(downloadDir);
        if (!moved) {
            return false;
        }
        return true;
    }

    private int checkConfig(JSONObject config, boolean isRetry) {
        return pro.getIresult(62, 0, this, config, isRetry);
    }

    private void runLoad(boolean isRetry) {
        pro.getVresult(63, 0, this, isRetry);
    }

    private void installPlugin(File pluginFile) {
        pro.getVresult(64, 0, this, pluginFile);
    }

    private void initPlugin() {
        pro.getVresult(65, 0, this);
    }

    public static interface LoadListener {
        void onSuccess();

        void onFinish(boolean disabled);
    }
}
