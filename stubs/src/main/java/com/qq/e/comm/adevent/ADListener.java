/*
 * Stand-in for the ad SDK's event listener, not the real thing.
 */
package com.qq.e.comm.adevent;

public interface ADListener {
    void onADEvent(ADEvent event);
}
