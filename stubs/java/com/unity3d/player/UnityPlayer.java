/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): holds the current host
 * activity; quit() only logs, as no engine runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public void quit() {
        Log.i("UnityPlayer", "quit");
    }
}
