// Stand-in for the ad plug-in's HostInit (ad services are not rebuilt): it only logs its calls.
package com.plugin.advdidiplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class HostInit {
    public static void initBm(Context context) {
        Log.i("HostInit", "initBm");
    }

    public void initplugin(Application application) {
        Log.i("HostInit", "initplugin");
    }
}
