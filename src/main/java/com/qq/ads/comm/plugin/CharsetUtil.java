package com.qq.ads.comm.plugin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset text files are read with.
 */
public final class CharsetUtil {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private CharsetUtil() {
    }
}
