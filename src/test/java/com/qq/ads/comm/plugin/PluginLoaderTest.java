package com.qq.ads.comm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's part of a loader. */
    private static final class TestLoader extends PluginLoader {
        TestLoader() {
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

        loader.load(listener, false);
        assertEquals(2, loader.getStatus());
        assertFalse(loader.isLoaded());
        assertEquals(0, calls.get());
    }

    @Test
    public void downloadPathWorksOnRealFiles() throws Exception {
        File dir = tmp.newFolder();
        File zip = zip(tmp.newFile("a.zip"), "lib/plugin.jar");
        Result ok = fetch("file://" + zip.getAbsolutePath(), dir);
        assertEquals(zip.length(), ok.size);

        File unzipDir = new File(dir, "u");
        assertTrue(ZipUtils.unzip(ok.file.getPath(), unzipDir.getPath()));
        File plugin = new File(unzipDir, "lib/plugin.jar");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileDigest.computeMd5(plugin));
        assertNull(FileDigest.computeMd5(new File(dir, "none")));

        File moved = new File(dir, "moved.jar");
        assertTrue(FileUtils.moveFile(plugin, moved));
        assertFalse(plugin.exists());
        File copy = new File(dir, "copy.jar");
        FileUtils.copyFile(moved, copy);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileDigest.computeMd5(copy));
        FileUtils.deleteFile(unzipDir);
        assertFalse(unzipDir.exists());

        // An entry leading out of the target folder fails the unzip and is not written.
        assertFalse(ZipUtils.unzip(zip(tmp.newFile("b.zip"), "../evil").getPath(), unzipDir.getPath()));
        assertFalse(new File(dir, "evil").exists());

        // A failed fetch reports -1 and removes the target file.
        Result missing = fetch("file://" + new File(dir, "none").getAbsolutePath(), dir);
        assertEquals(-1, missing.error.getCode());
        assertFalse(ok.file.exists());
    }

    private static File zip(File zip, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static Result fetch(String url, File dir) throws Exception {
        Result result = new Result();
        DownloadManager.getInstance().download(new DownloadRequest.Builder()
                .setDirectory(dir).setFileName("p.zip").setUrl(url).build(), result);
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        return result;
    }

    private static final class Result implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile File file;
        volatile long size;
        volatile DownloadError error;

        @Override
        public void onComplete(File file, long size) {
            this.file = file;
            this.size = size;
            done.countDown();
        }

        @Override
        public void onFailed(DownloadError error) {
            this.error = error;
            done.countDown();
        }
    }
}
