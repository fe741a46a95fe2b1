/*
 * Fetches a JSON cloud config once on a worker thread, publishes it in the static bmCloudBean, and
 * caches its two splash images in the cache dir. Other threads read bmCloudBean and isHttpBack,
 * hence volatile. isHttpBack is set last, in a finally block, so a reader that sees it true also
 * sees any bean already published. setListener's lifecycle callbacks turn the published bean into
 * a one-time dialog on a later activity.
 */
package com.plugin.cloudapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cx.again.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class InIt {
    public static volatile boolean isHttpBack = false;
    public static volatile BmCloudBean bmCloudBean;

    /**
     * Must run before LoadResourceUtil.getInstance is used, since that returns null until then.
     */
    public static void init(Context base) {
        LoadResourceUtil.init(base);
    }

    /**
     * The notice shows once, on the first activity past the splash resumed after the config came
     * back.
     */
    public static void setListener(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Belongs to this one registration, so the dialog shows at most once for it however
            // many activities resume later.
            private boolean noticeShown = false;

            @Override
            public void onActivityResumed(Activity activity) {
                if (!noticeShown && bmCloudBean != null && !(activity instanceof SplashActivity)) {
                    noticeShown = true;
                    showDialog(activity, bmCloudBean);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Fetches the config from the bm_cloud_url setting on a background thread; isHttpBack turns
     * true when it is done, failed or not.
     */
    public static void httpUrl(final Context context) {
        new Thread() {
            public void run() {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // copy closes both the connection stream and the buffer.
                    copy(new URL(context.getString(R.string.bm_cloud_url)).openStream(), body);
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    BmCloudBean bean = new BmCloudBean();
                    // Missing keys give 0 or an empty string, so a partial config still becomes a
                    // bean; malformed JSON throws, and then nothing is stored or published.
                    bean.show_splash = json.optLong("show_splash");
                    bean.splash_h = json.optString("splash_h");
                    bean.splash_v = json.optString("splash_v");
                    bean.title = json.optString("title");
                    bean.content = json.optString("content");
                    // Saved and published before the images are fetched, so a failed image
                    // download still leaves the setting stored and the dialog able to show.
                    FileUtils.saveLastLong(context, "bm_show_splash", bean.show_splash);
                    bmCloudBean = bean;
                    saveImage(bean.splash_h, new File(context.getCacheDir(), "bmsplashH.png"));
                    saveImage(bean.splash_v, new File(context.getCacheDir(), "bmsplashV.png"));
                } catch (Exception e) {
                    Log.i("BmCloud", e.toString());
                } finally {
                    isHttpBack = true;
                }
            }
        }.start();
    }

    private static void saveImage(String url, File file) throws IOException {
        // An empty url, which optString gives for a missing key, skips that image and leaves any
        // older cached file in place.
        if (url.length() > 0) {
            copy(new URL(url).openStream(), new FileOutputStream(file));
        }
    }

    /**
     * Takes ownership of both streams and closes them even when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void showDialog(Activity activity, BmCloudBean bean) {
        if (bean == null) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(bean.title).setMessage(bean.content)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
