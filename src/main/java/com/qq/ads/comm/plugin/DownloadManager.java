/*
 * Runs each download as a task on the shared background pool: download queues fetch, which opens
 * the URL, checks the HTTP status, streams the body into the target file and then tells the
 * listener, on that pool thread, how it ended. No state is kept between downloads.
 */
package com.qq.ads.comm.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a URL into request.directory/request.fileName on ThreadPools.executor. An HTTP answer
 * other than 200 fails with its status; a failed transfer deletes the partial file.
 */
public final class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void download(final DownloadRequest request, final DownloadListener listener) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(request, listener);
            }
        });
    }

    private void fetch(DownloadRequest request, DownloadListener listener) {
        File file = new File(request.directory, request.fileName);
        URLConnection connection = null;
        long size;
        try {
            connection = new URL(request.url).openConnection();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Only an HTTP connection has a status, so a file: URL skips this check. A 404
                // calls onFailed with code 404 and "http 404" before any file is opened.
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onFailed(new DownloadError(code, "http " + code));
                    return;
                }
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                size = in.transferTo(out);
            }
        } catch (IOException err) {
            // Removes whatever was written before the failure so a partial file is not left
            // behind.
            file.delete();
            listener.onFailed(new DownloadError(-1, String.valueOf(err)));
            return;
        } finally {
            // Runs on every path. After an HTTP error or I/O failure it runs after onFailed, and
            // it runs before onComplete.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        listener.onComplete(file, size);
    }
}
