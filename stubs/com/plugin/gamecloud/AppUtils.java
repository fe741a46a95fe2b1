// Stand-in for the game-cloud plug-in's AppUtils, which SplashActivity calls by reflection: the
// device id is the device's ANDROID_ID.
package com.plugin.gamecloud;

import android.content.Context;
import android.provider.Settings;

public class AppUtils {
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
