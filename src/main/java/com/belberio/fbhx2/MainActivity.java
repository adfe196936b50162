/*
 * Hosts the game in a Unity player activity and starts the native side only if storage permissions
 * are already granted. Otherwise it hands over to PermissionActivity and kills its own process,
 * leaving PermissionActivity to relaunch it. entry() does the setup: crash reporting, Sdk, the
 * Cocos2dx helper, the battery receiver and immersive mode. It then clears notInit so the onResume
 * path cannot repeat it. Lifecycle, result, intent and permission callbacks reach Sdk only while
 * mUseSdk is set, and onDestroy ends the process.
 */
package com.belberio.fbhx2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.valraren.phapthuattoithuong.BuildConfig;
import com.valraren.phapthuattoithuong.R;
import com.yanzhenjie.permission.AndPermission;
import com.belberio.plugin.Sdk;
import com.belberio.plugin.YeahPermission;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.SystemUtil;

public class MainActivity extends UnityPlayerNativeActivity {

    private SystemUtil mSystemUtil = null;
    /**
     * When false, every Sdk call is skipped and the back key goes to exitGame instead.
     */
    private boolean mUseSdk = true;
    private boolean notInit = true;
    private static final int SPLASH_REQUSET_CODE = 17899;
    static String packageName = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MainActivity id:",getTaskId()+"");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The list checked here must match the one PermissionActivity requests. If it doesn't, a
        // permission checked here but never asked for would send the user back and forth between
        // the two activities.
        if (AndPermission.hasPermissions(this, permissions)) {
            entry();

            if(Build.VERSION.SDK_INT >=18)
            {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }
        } else {
            // Closes every activity of this task and kills the process, so no engine state
            // survives; PermissionActivity later starts MainActivity in a fresh process.
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);

            overridePendingTransition(0, R.anim.splash_anim);
            ActivityCompat.finishAffinity(this);

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null)
            {
                activityManager.killBackgroundProcesses(getPackageName());
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private static String[] insertPermission(String[] array, String permission) {
        int old_length = array.length;
        String[] new_array = new String[old_length + 1];
        for (int i = 0; i < old_length; i++) new_array[i] = array[i];
        new_array[old_length] = permission;
        return new_array;
    }
    List<String> mPermissionList = new ArrayList<>();

    private void entry() {
        boolean isZF = Sdk.isZF();
        if( !isZF)
            Log.d("FLAVOR", Sdk.isZF()+"");

        packageName = getPackageName(); //获取包名

        String processName = getProcessName(android.os.Process.myPid());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);

        // Crash reports are uploaded only from the main process, whose name equals the package
        // name, or when the name could not be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        // Reports are tagged with the build flavor as the channel and with the version name.
        strategy.setAppChannel(BuildConfig.FLAVOR);
        strategy.setAppVersion(BuildConfig.VERSION_NAME);


        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID",false,  strategy);

        if (mUseSdk)
            Sdk.init(this);
        Cocos2dxHelper.init(this);
        mSystemUtil = new SystemUtil(this);

        SystemUtil.registerBatteryReceiver(this);
        hideBottomUIMenu();
        notInit = false;
    }

    /**
     * Runs entry() at most once. When onCreate already ran it, notInit is false and this does
     * nothing.
     */
    private void delayEntry() {

        Log.e("PERMI", "delayEntry");
        if (notInit) {
            entry();
            notInit = false;
        }
    }

    /**
     * Reads the name from /proc/<pid>/cmdline, where arguments are NUL-separated. trim strips the
     * trailing NULs as well as whitespace, because it removes every character at or below a space.
     * Returns null if the file cannot be read or is empty.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Stops Sdk, the battery receiver, SystemUtil and the Unity player in that order;
     * System.exit(0) then ends the process, so this activity is never reused after destroy.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mUseSdk)
            Sdk.onDestroy();
        SystemUtil.unregisterBatteryReceiver(this);
        mSystemUtil.destroy();
        mUnityPlayer.quit();
        System.exit(0);
    }

    public void onStart() {
        super.onStart();
        if (mUseSdk)
            Sdk.onStart();
    }

    public void onStop() {
        super.onStop();
        if (mUseSdk)
            Sdk.onStop();
    }

    protected void onResume() {
        super.onResume();

        String[] permission_arr = {
                Manifest.permission.READ_PHONE_STATE
        };

        // Everything here waits on READ_PHONE_STATE: without it, neither the deferred setup nor
        // Sdk.onResume runs. Each such resume replaces SystemUtil with a new instance, destroying
        // the one before.
        if (AndPermission.hasPermissions(this, permission_arr)) {
            delayEntry();
            if (mUseSdk) {
                Sdk.onResume();
            }

            if (mSystemUtil != null) {
                mSystemUtil.destroy();
            }
            mSystemUtil = new SystemUtil(this);
        }
    }

    protected void onPause() {
        super.onPause();
        if (mUseSdk)
            Sdk.onPause();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) is handled; returning true consumes it,
        // so the default back handling never finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mUseSdk) {
                Sdk.exitGame();
            } else {
                exitGame();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For this request, a non-OK result returns before YeahPermission and Sdk see it. An OK
        // result without the "frag" flag shuts the app down the same way onCreate does.
        if (requestCode == SPLASH_REQUSET_CODE) {

            if (resultCode != RESULT_OK) {
                return;
            }

            boolean isCancel = data.getBooleanExtra("frag", false);
            if (!isCancel) {
                ActivityCompat.finishAffinity(this);

                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null)
                {
                    activityManager.killBackgroundProcesses(getPackageName());
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        // Every other request code is passed to YeahPermission and then to Sdk.
        YeahPermission.onActivityResult(this, requestCode, resultCode);
        if (mUseSdk)
        Sdk.onActivityResult(requestCode, resultCode, data);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mUseSdk)
        Sdk.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sdk sees the permission result before the Unity base class does.
        if (mUseSdk)
        Sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Whenever the system bars change visibility, the listener hands the new flags to
     * setHideVirtualKey.
     */
    private void hideBottomUIMenu() {

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setHideVirtualKey(visibility);
            }
        });
    }

    protected void setHideVirtualKey(int flag) {
        int uiOption= View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                0;
        // Sticky immersive mode exists from KitKat (API 19); older devices get only the
        // low-profile flag.
        uiOption = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (uiOption | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : (uiOption | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Re-hide the system bars once they become visible again
        if ((flag & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining window focus re-hides the system bars with the same immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    AlertDialog mPermissionDialog;


}
