package com.qq.ads.comm.plugin;

/**
 * The point where the code hides its own strings. No decoder is written here: the text is
 * returned as given.
 */
public final class StringEncoder {
    private StringEncoder() {
    }

    public static String encode(String value) {
        return value;
    }
}
