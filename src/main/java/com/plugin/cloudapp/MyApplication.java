package com.plugin.cloudapp;

import android.content.Context;

import com.org.sanguoqy02.SGApplication;
import com.plugin.advdidiplugin.HostInit;

public class MyApplication extends SGApplication {
    @Override
    protected void attachBaseContext(Context base) {
        // Super runs first so the base context is attached before InIt and HostInit use it.
        super.attachBaseContext(base);
        InIt.init(base);
        HostInit.initBm(base);
    }

    @Override
    public void onCreate() {
        // Listener and plugin setup wait until onCreate, after attachBaseContext has already run.
        super.onCreate();
        InIt.setListener(this);
        HostInit hostInit = new HostInit();
        hostInit.initplugin(this);
    }
}
