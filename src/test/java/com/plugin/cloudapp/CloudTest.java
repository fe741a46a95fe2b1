/*
 * Exercises the cloud plug-in's splash flow under Robolectric. It covers fetching the config and
 * images from a local HTTP server, falling back to a cached image, answering the permission
 * prompt, and showing the notice dialog. setUp clears InIt's static isHttpBack and bmCloudBean so
 * that each test starts with no fetched config, and tearDown frees the fixed port. awaitGame is
 * the shared step: it advances the looper until the splash finishes, then returns the intent that
 * the splash started.
 */
package com.plugin.cloudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    /**
     * The order here is the order in which answerPrompt's results are matched to permissions.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
    /**
     * Read relative to the working directory at construction; the server sends these bytes for
     * every .png path, so the downloaded files are compared by png.length.
     */
    private final byte[] png = read("src/main/res/drawable/joke_colud_splash_vertical.png");
    private Application app;
    private HttpServer server;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InIt.isHttpBack = false;
        InIt.bmCloudBean = null;
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes port 8765 at once, so the next test can bind it again.
            server.stop(0);
        }
    }

    /** Serves the config at the bm_cloud_url setting, with the splash images beside it. */
    private void serveConfig() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .png get the image, and all others get the JSON config.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png
                    : ("{\"show_splash\": 2, \"splash_h\": \"http://127.0.0.1:8765/h.png\", \"splash_v\": "
                    + "\"http://127.0.0.1:8765/v.png\", \"title\": \"公告\", \"content\": \"Server up\"}").getBytes("UTF-8");
            // A positive length sends a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Lets the splash poll until it opens the game; returns the intent that it started. */
    private Intent awaitGame(SplashActivity splash) throws Exception {
        // Runs at most 300 rounds, each giving 10 ms of real time to the background download and
        // 100 ms on the looper to delayed tasks, so up to 30 simulated seconds.
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(splash.isFinishing());
        // Null if the splash finished without starting an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void splash_fetchesConfig_opensGame_noticeOnce() throws Exception {
        serveConfig();
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent game = awaitGame(splash);
        assertEquals(com.org.sanguoqy02.MainActivity.class.getName(), game.getComponent().getClassName());
        // show_splash 2 from the config was stored, and both images were saved whole in the cache.
        assertEquals(2, FileUtils.getLastLong(app, "bm_show_splash"));
        assertEquals(png.length, new File(app.getCacheDir(), "bmsplashH.png").length());
        assertEquals(png.length, new File(app.getCacheDir(), "bmsplashV.png").length());

        // setup already resumes once, so the extra pause and resume check that a second resume
        // adds no dialog.
        Robolectric.buildActivity(com.org.sanguoqy02.MainActivity.class, game).setup().pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("公告", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void splash_showsCachedImage_andOpensGameWithoutServer() throws Exception {
        // A remembered show_splash of 2 and a cached vertical image with no server running, so the
        // image shown must come from the cache.
        FileUtils.saveLastLong(app, "bm_show_splash", 2);
        Files.write(new File(app.getCacheDir(), "bmsplashV.png").toPath(), png);
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(36, ((BitmapDrawable) splash.imageView.getDrawable()).getBitmap().getWidth());
        awaitGame(splash);
        // With nothing serving the config, the bean stays null and no notice appears.
        assertNull(InIt.bmCloudBean);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decodeSampledBitmap_samplesDownAndRejectsNonImages() throws Exception {
        File image = new File(app.getCacheDir(), "v.png");
        Files.write(image.toPath(), png);
        // Requested at 9 by 16, the decoded bitmap is exactly 9 wide.
        assertEquals(9, FileUtils.decodeSampledBitmapFromPath(image.getPath(), 9, 16).getWidth());
        Files.write(image.toPath(), "not an image".getBytes());
        assertNull(FileUtils.decodeSampledBitmapFromPath(image.getPath(), 9, 16));
    }

    private SplashActivity answerPrompt(int... results) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The permission fragment the splash added under that tag; its results go in with request
        // code 1, one per entry of PERMISSIONS, as if the user had answered.
        Fragment prompt = splash.getFragmentManager().findFragmentByTag("XXPermissions");
        prompt.onRequestPermissionsResult(1, PERMISSIONS, results);
        return splash;
    }

    @Test
    public void splash_permissionsDenied_stillOpensGame_storageGrantReadsDeviceId() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(awaitGame(answerPrompt(denied, denied, denied)) != null);
        // No strObject line under BmCloud means the device id was not read.
        assertTrue(ShadowLog.getLogsForTag("BmCloud").stream().noneMatch(l -> l.msg.startsWith("strObject:")));

        // Reset as in setUp before the second splash.
        InIt.isHttpBack = false;
        // The AppUtils stub returns ANDROID_ID, so this is the value strObject should log.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Granting only the first permission, read storage, is enough for the id to be read.
        assertTrue(awaitGame(answerPrompt(granted, denied, denied)) != null);
        assertTrue(ShadowLog.getLogsForTag("BmCloud").stream().anyMatch(l -> l.msg.equals("strObject:a1b2c3")));
    }

    @Test
    public void pluginMainActivity_clickShowsNotice() {
        BmCloudBean bean = new BmCloudBean();
        bean.title = "Title";
        bean.content = "Body";
        InIt.bmCloudBean = bean;
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Counted before the click, since setup may already show a dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(com.cx.again.R.id.activity_main).performClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Title", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
