/*
 * Stand-in for the Cocos2d-x engine helper (org.cocos2dx.lib.Cocos2dxHelper): init keeps the
 * activity, exitGame finishes it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void exitGame() {
        if (sActivity != null) {
            sActivity.finish();
        }
    }
}
