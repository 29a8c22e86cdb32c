/*
 * Hands a byte array to pro.getobjresult and returns whatever it yields, cast to byte[].
 */
package com.qq.ads.comm.plugin;

import yaq.pro;

public class BytesProcessor {
    public static byte[] processBytes(byte[] input) throws Throwable {
        return (byte[]) pro.getobjresult(208, 1, new Object[]{input});
    }
}
