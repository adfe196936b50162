/*
 * Stand-in for the Cocos2d-x system helper (org.cocos2dx.lib.SystemUtil). The battery receiver is
 * real: registerBatteryReceiver listens for ACTION_BATTERY_CHANGED and keeps the last level;
 * unregisterBatteryReceiver removes it.
 */
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class SystemUtil {
    private static BroadcastReceiver sBatteryReceiver;
    static int sBatteryLevel = -1;
    private Context mContext;

    public SystemUtil(Context context) {
        mContext = context;
    }

    public static void registerBatteryReceiver(Context context) {
        if (sBatteryReceiver != null) {
            return;
        }
        sBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                Log.d("SystemUtil", "battery level " + sBatteryLevel);
            }
        };
        context.registerReceiver(sBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static void unregisterBatteryReceiver(Context context) {
        if (sBatteryReceiver != null) {
            context.unregisterReceiver(sBatteryReceiver);
            sBatteryReceiver = null;
        }
    }

    public void destroy() {
        mContext = null;
    }
}
