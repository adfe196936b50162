/*
 * Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerNativeActivity). A plain
 * Activity: onCreate makes the player and records this activity as UnityPlayer.currentActivity. There
 * is no GL thread, so runOnGLThread runs the task on the main thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer();
    }

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }

    /** Leaves the game: finishes this activity. */
    public void exitGame() {
        finish();
    }
}
