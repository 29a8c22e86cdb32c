/*
 * Checks a host and port using its own single-thread executor, so submitted checks run one after
 * another on the same thread. CheckTask wraps checkConnection for that executor; the connection
 * check, socket handling and range and host tests forward to pro.
 */
package com.qq.ads.comm.plugin;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import yaq.pro;

class ProxyChecker {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String host;
    private final int port;

    ProxyChecker(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Wraps checkConnection as a Callable so the executor can run it and return its boolean.
     */
    private class CheckTask implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            return checkConnection();
        }
    }

    private String readResponseBody() {
        return (String) pro.getobjresult(203, 0, this);
    }

    private boolean checkConnection() throws ConnectionException {
        return pro.getZresult(204, 0, this);
    }

    void handleSocket(Socket socket) throws IOException {
        pro.getVresult(205, 0, this, socket);
    }

    boolean checkRange(int start, int end) {
        return pro.getZresult(206, 0, this, start, end);
    }

    boolean checkHost(String host) {
        return pro.getZresult(207, 0, this, host);
    }
}
