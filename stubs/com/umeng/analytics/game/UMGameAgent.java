// Stand-in for the analytics SDK's UMGameAgent (a service that no registry serves): each call logs
// what it was given under the tag "UMGameAgent".
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

/**
 * Unlike the real SDK, nothing here is recorded or sent to the analytics service.
 */
public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public static void reportError(Context context, String error) {
        Log.i(TAG, "reportError " + error);
    }

    public static void onProfileSignIn(String provider, String id) {
        Log.i(TAG, "onProfileSignIn " + provider + " " + id);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff");
    }

    public static void pay(double money, String item, int number, double price, int source) {
        Log.i(TAG, "pay " + money + " " + item + " " + number + " " + price + " " + source);
    }
}
