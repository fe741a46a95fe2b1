package com.plugin.cloudapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.plugin.cloudapp.permissions.OnPermission;
import com.plugin.cloudapp.permissions.XXPermissions;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class SplashActivity extends Activity {

    ImageView imageView;

    /**
     * Poll interval in milliseconds for waitToStart; raised to 2500 when the splash image is used.
     */
    private int time = 100;

    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature and flags must be set before super.onCreate and setContentView,
            // or requestWindowFeature throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ll.setLayoutParams(params);
            ll.setBackgroundColor(Color.parseColor("#ffffffff"));
            ll.setOrientation(LinearLayout.VERTICAL);

            imageView = new ImageView(this);
            LinearLayout.LayoutParams iv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(iv_params);
            ll.addView(imageView);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            long bm_show = FileUtils.getLastLong(this, "bm_show_splash");
            // Only a stored value of 2 shows an image; any other value leaves a plain white
            // screen.
            if (bm_show == 2) {
                //  显示启动logo大约2500毫秒
                time = 2500;
                // Landscape uses the H image, portrait or square uses V. A cached file wins over
                // the bundled drawable, and a failed decode leaves the view empty.
                if (width > height) {
                    String path = getCacheDir() + "/bmsplashH" + ".png";
                    File file = new File(path);
                    if (file.exists()) {
                        Bitmap bm = FileUtils.decodeSampledBitmapFromPath(path, width, height);
                        if (bm != null) {
                            imageView.setImageBitmap(bm);
                        }
                    } else {
                        imageView.setImageDrawable(LoadResourceUtil.getInstance().getDrawable("joke_colud_splash_horizontal"));
                    }
                } else {
                    String path = getCacheDir() + "/bmsplashV" + ".png";
                    File file = new File(path);
                    if (file.exists()) {
                        Bitmap bm = FileUtils.decodeSampledBitmapFromPath(path, width, height);
                        if (bm != null) {
                            imageView.setImageBitmap(bm);
                        }
                    } else {
                        imageView.setImageDrawable(LoadResourceUtil.getInstance().getDrawable("joke_colud_splash_vertical"));
                    }
                }
            }
            setContentView(ll);

            // With every permission already held, the request goes out and polling starts
            // immediately.
            if (XXPermissions.hasPermission(this, permissions)) {
                InIt.httpUrl(getApplicationContext());
                waitToStart();
            } else {
                XXPermissions.with(this)
                        .permission(permissions)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                InIt.httpUrl(getApplicationContext());
                                // Polling starts here only when all permissions were granted.
                                if (all) {
                                    waitToStart();
                                }
                                // Either storage permission is enough to read the device ID, and
                                // it is read at most once.
                                for (int i = 0; i < granted.size(); i++) {
                                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(granted.get(i))
                                            ||
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(granted.get(i))) {
                                        initAppId();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // With every one denied hasPermission is not called, so the config is fetched here.
                                if (denied.size() == permissions.length) {
                                    InIt.httpUrl(getApplicationContext());
                                }
                                waitToStart();
                            }
                        });
            }
        } catch (Throwable e) {
            // Any failure during setup skips the splash and opens the game directly.
            startSplash();
        }
    }

    /**
     * Re-posts itself every time milliseconds until InIt.isHttpBack is true. Only then does the
     * game start.
     */
    private void waitToStart() {
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (InIt.isHttpBack){
                    startSplash();
                } else {
                    imageView.postDelayed(this, time);
                }
            }
        }, time);
    }

    private void startSplash() {
        Intent intent = new Intent(this, com.org.sanguoqy02.MainActivity.class);
        startActivity(intent);
        // finish removes the splash, so Back from the game does not return to it.
        finish();
    }

    /**
     * If the plugin class is missing, nothing happens. Lookup, invoke and null-result errors are
     * only logged.
     */
    private void initAppId(){
        Class classz = LoadResourceUtil.getInstance().getClass("com.plugin.gamecloud.AppUtils");
        if(classz!= null){
            try{
                Method method  = classz.getMethod("getDeviceID", Context.class);
                Object strObject = method.invoke(null,this);
                Log.i("BmCloud","strObject:" + strObject.toString());
            }catch (Exception e){
                Log.i("BmCloud",e.toString());
            }
        }

    }

}
