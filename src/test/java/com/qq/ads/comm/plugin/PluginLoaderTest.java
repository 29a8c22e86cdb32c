/*
 * Checks PluginLoader's status across two load calls, using a small subclass with plugin type 1, a
 * file URL with nothing behind it, no local config and current version 1. The status starts at 1
 * and is 2 after a retry load has run. A second, non-retry load leaves it at 2 with nothing
 * loaded. No listener callback fires in either case.
 */
package com.qq.ads.comm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    /** The caller's part of a loader. */
    private static final class TestLoader extends PluginLoader {
        TestLoader() {
            // Gives a jar name and a config JSON whose v and msv fields are both 1.
            super("plugin.jar", "{\"v\":1,\"msv\":1}");
        }

        @Override
        protected int getPluginType() {
            return 1;
        }

        @Override
        protected String getRemoteUrl() {
            return "file:///none";
        }

        @Override
        protected String getLocalConfig() {
            return null;
        }

        @Override
        protected int getCurrentVersion() {
            return 1;
        }
    }

    @Test
    public void loadStartsRunLoadOnceAndKeepsListenersWaiting() throws Exception {
        final TestLoader loader = new TestLoader();
        assertEquals(1, loader.getStatus());
        final AtomicInteger calls = new AtomicInteger();
        final PluginLoader.LoadListener listener = new PluginLoader.LoadListener() {
            @Override
            public void onSuccess() {
                calls.incrementAndGet();
            }

            @Override
            public void onFinish(boolean disabled) {
                calls.incrementAndGet();
            }
        };
        // A retry off the main thread runs runLoad inline, so it has ended when load returns.
        ThreadPools.executor.submit(() -> loader.load(listener, true)).get(5, TimeUnit.SECONDS);
        assertEquals(2, loader.getStatus());
        assertEquals(0, calls.get());

        // Called from the test thread without retry, this load changes nothing: the status stays
        // 2, nothing is loaded and both listener methods are still uncalled.
        loader.load(listener, false);
        assertEquals(2, loader.getStatus());
        assertFalse(loader.isLoaded());
        assertEquals(0, calls.get());
    }
}
