package com.qq.ads.comm.plugin;

/**
 * Raised by ProxyChecker's connection check, whose body is hidden behind pro.
 */
class ConnectionException extends Exception {
}
