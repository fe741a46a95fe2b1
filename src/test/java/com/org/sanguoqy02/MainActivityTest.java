/*
 * Each test builds MainActivity under Robolectric with phone-state and storage permissions
 * granted, calls one group of its public methods, and checks the effects through shadows. These
 * effects include broadcasts, started activities and services, toasts, notifications, content
 * inserts and log entries. Log output carries most results: logs(tag) collects ShadowLog messages
 * for a tag, with Unity holding the callbacks and UMGameAgent the analytics calls. DownloadTest
 * reuses the same helper.
 */
package com.org.sanguoqy02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.org.sanguoqy02.service.ServicePetShop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the build, so the default activity starts with both held; the first test
        // denies one to reach the prompt.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Counts every install-shortcut broadcast sent so far, from all activities built in the test.
     */
    private int shortcutBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void gameStart_shortcutOnce_permissionPrompt_deniedToast() {
        // The activity built in setUp sent one shortcut broadcast, and a second build adds none.
        assertEquals(1, shortcutBroadcasts());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shortcutBroadcasts());
        assertTrue(logs("UMGameAgent").contains("init " + app.getPackageName()));

        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With READ_PHONE_STATE denied the activity prompts with request code 100, at the default
        // SDK and at 23 alike.
        assertEquals(100, shadowOf(asking).getLastRequestedPermission().requestCode);
        // The override is restored to 35 in finally, because toastAndBuildVersion expects 35 from
        // GetAndroidBuildVersion.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            MainActivity android6 = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(100, shadowOf(android6).getLastRequestedPermission().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // One granted and one denied answer must lead to the permission toast.
        asking.onRequestPermissionsResult(100, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Runs pending main-looper work before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("为保证你的正常使用，请开启权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastAndBuildVersion() {
        game.ShowToast("hello", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A duration argument of 1 must give Toast.LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(35, game.GetAndroidBuildVersion());
    }

    @Test
    public void analytics_reachUMGameAgent() {
        game.SignIn("qq", "u1", 3);
        game.Pay("order1", 6);
        game.Event("level_up");
        game.ReportError("boom");
        game.SignOff();
        // Building and pausing another activity makes the agent log both onResume and onPause.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        List<String> agent = logs("UMGameAgent");
        assertTrue(agent.containsAll(List.of("onProfileSignIn qq u1", "pay 6.0 order1 1 6.0 2",
                "onEvent level_up", "reportError boom", "onProfileSignOff", "onResume", "onPause")));
        assertTrue(logs("Unity").contains("PluginsCallback.Log(event: level_up)"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void insertPhoto_insertsThenDeletesTheFile() throws Exception {
        File photo = new File(game.GetPhotoDir(), "shot.png");
        // A real PNG is copied in, so decoding succeeds under native graphics mode.
        Files.copy(new File("src/main/res/drawable/app_icon.png").toPath(), photo.toPath());
        game.InsertPhotoTo("shot.png");
        // A successful insert removes the source file and records a row whose _display_name is the
        // file name.
        assertFalse(photo.exists());
        assertEquals("shot.png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_display_name"));
        // SaveToAlbum must send a media-scanner broadcast for the file uri.
        game.SaveToAlbum("/sdcard/a.png", "a");
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/a.png", scan.getDataString());

        File broken = new File(game.GetPhotoDir(), "broken.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        // A file that does not decode as an image is left where it was.
        game.InsertPhotoTo("broken.png");
        assertTrue(broken.exists());
    }

    @Test
    public void sdCardPath_prefersRemovableVolume() {
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        // With no volumes listed, the SD card path equals the internal path; a removable mounted
        // volume then takes over.
        assertEquals(game.GetIntenalPath(), game.GetSDCardPath());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", new File("/storage/card"),
                "Card", android.os.UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
        assertEquals("/storage/card", game.GetSDCardPath());
    }

    @Test
    public void otherApps_installedAndOpened() {
        assertTrue(game.isAppInstalled(app.getPackageName()));
        assertFalse(game.isAppInstalled("com.example.none"));
        // An unknown package starts nothing, while the app's own package opens its SplashActivity.
        game.OpenPackage("com.example.none");
        assertNull(shadowOf(game).getNextStartedActivity());
        game.OpenPackage(app.getPackageName());
        assertEquals("com.plugin.cloudapp.SplashActivity",
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceIdAndNetworkType() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony id is used while there is one; once it is null, the Wi-Fi MAC address is
        // returned instead.
        shadowOf(phone).setDeviceId("860000");
        assertEquals("860000", game.GetDeviceId());
        shadowOf(phone).setDeviceId(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
        assertEquals("02:00:00:00:00:01", game.GetDeviceId());

        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Expected codes: 0 for no network, 1 for Wi-Fi, and 2, 3 and 4 for the EDGE, HSPA and LTE
        // mobile subtypes.
        shadowOf(net).setActiveNetworkInfo(null);
        assertEquals(0, game.GetNetworkType());
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(1, game.GetNetworkType());
        int[][] mobile = {{TelephonyManager.NETWORK_TYPE_EDGE, 2}, {TelephonyManager.NETWORK_TYPE_HSPA, 3},
                {TelephonyManager.NETWORK_TYPE_LTE, 4}};
        for (int[] subtype : mobile) {
            shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, subtype[0], true, true));
            assertEquals(subtype[1], game.GetNetworkType());
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void releaseAssets_keepsPathsBelowTheReleaseFolder() throws Exception {
        for (String assetsDir : new String[]{"data", "data/"}) {
            // The names out4 and out5 keep the two runs apart, so the slash and no-slash forms
            // must each write a.txt and the nested sub/b.txt themselves.
            File out = new File(app.getFilesDir(), "out" + assetsDir.length());
            game.ReleaseAssets(assetsDir, out.getPath());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("alpha\n", read(new File(out, "a.txt")));
            assertEquals("beta\n", read(new File(out, "sub/b.txt")));
        }
        assertTrue(logs("Unity").contains("PluginsCallback.OnUnpackCallback(OK,100)"));

        // A missing asset folder must end with ERROR,0 as the last Unity message.
        game.ReleaseAssets("missing", new File(app.getFilesDir(), "none").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PluginsCallback.OnUnpackCallback(ERROR,0)", lastUnityMessage());
    }

    private static String lastUnityMessage() {
        List<String> unity = logs("Unity");
        return unity.isEmpty() ? "" : unity.get(unity.size() - 1);
    }

    private static String awaitUnpackResult() throws InterruptedException {
        // Polls for up to about 5 s until the last Unity message is an OK or ERROR result.
        for (int i = 0; i < 500 && !lastUnityMessage().matches(".*\\((OK|ERROR),.*"); i++) {
            Thread.sleep(10);
        }
        return lastUnityMessage();
    }

    @Test
    public void unpackResources_unzipsTheAssetOffTheUiThread() throws Exception {
        File out = new File(app.getFilesDir(), "unpacked");
        // The unzip opens the asset under this lock, so it waits until the caller has returned.
        synchronized (game.getAssets()) {
            game.UnpackResources("pack.zip", out.getPath());
            // No message yet, so UnpackResources returned before any unzipping happened.
            assertEquals("", lastUnityMessage());
        }
        assertEquals("PluginsCallback.OnUnpackCallback(OK,100)", awaitUnpackResult());
        assertEquals("x\n", read(new File(out, "x.txt")));
        assertEquals("y\n", read(new File(out, "d/y.txt")));
        List<String> unity = logs("Unity");
        // Per-file messages name each extracted path under the output folder.
        assertTrue(unity.stream().anyMatch(m -> m.startsWith("PluginsCallback.OnUnpackCallback(" + out + "/x.txt,")));

        // Cleared so the missing zip's result is not read as the earlier OK.
        ShadowLog.clear();
        game.UnpackResources("missing.zip", out.getPath());
        assertEquals("PluginsCallback.OnUnpackCallback(ERROR,0)", awaitUnpackResult());
    }

    @Test
    public void reminderService_startsWithTipAndStops() {
        // An empty tip starts no service.
        game.StartService("");
        assertNull(shadowOf(app).getNextStartedService());
        game.StartService("feed the pets");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServicePetShop.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // The recorded intent is run by hand, because the application shadow only records starts
        // and never runs the service.
        Robolectric.buildService(ServicePetShop.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("feed the pets",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        // After StopService a stop is recorded for ServicePetShop and no notification remains.
        game.StopService();
        assertEquals(ServicePetShop.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
