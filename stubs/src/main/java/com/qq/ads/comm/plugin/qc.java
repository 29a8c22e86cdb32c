/*
 * Stand-in for the ad SDK's load option enum, not the real thing.
 */
package com.qq.ads.comm.plugin;

public enum qc {
    DEFAULT
}
