package com.qq.ads.comm.plugin;

/**
 * Why a download failed: the HTTP status of a refused request, or -1 when reading or writing
 * failed.
 */
public final class DownloadError {
    private final int code;
    private final String message;

    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
