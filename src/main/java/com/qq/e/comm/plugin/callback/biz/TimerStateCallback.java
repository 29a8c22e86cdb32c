package com.qq.e.comm.plugin.callback.biz;

/**
 * Timer state of an ad; it raises no events here.
 */
public interface TimerStateCallback {
}
