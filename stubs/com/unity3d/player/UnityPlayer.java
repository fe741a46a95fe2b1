// Stand-in for the Unity engine's UnityPlayer: each message meant for the game's scripts is logged
// under the tag "Unity", so that a caller sees the callbacks.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity would call the method on that GameObject's scripts; here it is only logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
