/*
 * Robolectric tests that drive MainActivity's download, delete, clean-up and install calls against
 * a local HttpServer. They check the files written and the Unity log messages. The server serves a
 * 100000-byte array, a leading 1 then all 7s, for any path ending in .apk, and records the last
 * Range header. For /slow paths it stalls at the midpoint until release is counted down, so a test
 * can act on a transfer in progress. tearDown counts release down as well, so no handler stays
 * blocked when the server stops.
 */
package com.org.sanguoqy02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.org.sanguoqy02.Download.ResumableDownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final byte[] apk = new byte[100000];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String range;
    private HttpServer server;
    private String base;
    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        apk[0] = 1;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves apk at /game.apk and /slow.apk (which stalls half way until release), honouring Range.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            range = exchange.getRequestHeaders().getFirst("Range");
            if (!path.endsWith(".apk")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Every non-digit is stripped, so bytes=30000- gives 30000; no header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Any Range request gets 206, and the length is what remains from that offset, 70000
            // for 30000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // From the offset up to the midpoint: bytes 0 to 49999 for a full request, 30000
                // to 49999 when resuming.
                out.write(apk, from, apk.length / 2 - from);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
                // The second half, bytes 50000 to 99999, always follows, so the body ends at the
                // file's end.
                out.write(apk, apk.length / 2, apk.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Polls the Unity log every 10 ms for up to 500 rounds, about 5 s, and returns the first
     * message with the prefix; otherwise it fails and lists every message seen.
     */
    private static String awaitUnity(String prefix) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (String message : MainActivityTest.logs("Unity")) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + MainActivityTest.logs("Unity"));
    }

    private File target(String name) {
        return new File(ResumableDownloadManager.getInstance().getDownloadDir() + name);
    }

    @Test
    public void download_finishesWithTheFileAndCallbacks() throws Exception {
        String url = base + "/game.apk";
        game.OnDownloadStart(url);
        String finish = awaitUnity("PluginsCallback.onDownloadFinish(");
        assertEquals("PluginsCallback.onDownloadFinish(" + url + "+" + target("game.apk") + ")", finish);
        assertArrayEquals(apk, Files.readAllBytes(target("game.apk").toPath()));
        List<String> unity = MainActivityTest.logs("Unity");
        assertTrue(unity.contains("PluginsCallback.onDownloadStart(" + url + ")"));
        assertTrue(unity.contains("PluginsCallback.onDownloadProgressUpdate(" + url + "+100)"));
    }

    @Test
    public void download_resumesAPartialFile() throws Exception {
        target("game.apk").getParentFile().mkdirs();
        // The first 30000 bytes are left on disk, so the download must ask for bytes=30000- and
        // append the other 70000.
        Files.write(target("game.apk").toPath(), Arrays.copyOf(apk, 30000));
        game.OnDownloadStart(base + "/game.apk");
        awaitUnity("PluginsCallback.onDownloadFinish(");
        assertEquals("bytes=30000-", range);
        assertArrayEquals(apk, Files.readAllBytes(target("game.apk").toPath()));
    }

    @Test
    public void download_missingFileReportsTheStatus() throws Exception {
        // The path does not end in .apk, so the server answers 404, and that status is what the
        // error callback carries.
        game.OnDownloadStart(base + "/none.bin");
        assertEquals("PluginsCallback.onDownloadError(" + base + "/none.bin+404)",
                awaitUnity("PluginsCallback.onDownloadError("));
    }

    @Test
    public void deleteDownload_stopsTheTaskAndRemovesItsFile() throws Exception {
        String url = base + "/slow.apk";
        game.OnDownloadStart(url);
        // Any progress message means the first half has arrived and the server is stalled, so the
        // delete lands mid-transfer.
        awaitUnity("PluginsCallback.onDownloadProgressUpdate(" + url + "+");
        game.OnDeleteDownload(url);
        // Unblocks the server so the download thread's next read returns and it finds its url
        // gone.
        release.countDown();
        assertEquals("PluginsCallback.onDownloadPause(" + url + ")", awaitUnity("PluginsCallback.onDownloadPause("));
        assertFalse(target("slow.apk").exists());
    }

    @Test
    public void deleteExistApk_removesOnlyApks() throws Exception {
        target("a.apk").getParentFile().mkdirs();
        Files.write(target("a.apk").toPath(), apk);
        Files.write(target("notes.txt").toPath(), apk);
        game.DeleteExistApk();
        assertFalse(target("a.apk").exists());
        assertTrue(target("notes.txt").exists());
    }

    @Test
    public void installApk_opensTheInstallerThroughTheFileProvider() throws Exception {
        target("a.apk").getParentFile().mkdirs();
        Files.write(target("a.apk").toPath(), apk);
        game.OnInstallApk(target("a.apk").getPath());
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The authority must be the package name plus .fileprovider, and the read grant must be
        // set for the installer.
        assertEquals("content://com.org.sanguoqyz02.zhonghuaqunying.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/a.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
