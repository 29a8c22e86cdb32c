package com.qq.ads.comm.plugin;

import java.io.File;

/**
 * What DownloadManager fetches and where it puts it. A download always starts afresh and shows no
 * notification, so the resumable and notification flags are accepted but change nothing.
 */
public final class DownloadRequest {
    final File directory;
    final String fileName;
    final String url;

    private DownloadRequest(Builder builder) {
        this.directory = builder.directory;
        this.fileName = builder.fileName;
        this.url = builder.url;
    }

    public static final class Builder {
        private File directory;
        private String fileName;
        private String url;

        public Builder setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setResumable(boolean resumable) {
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setShowNotification(boolean showNotification) {
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
