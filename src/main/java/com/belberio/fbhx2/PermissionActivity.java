/*
 * Requests storage permissions through YeahPermission before the game starts. On success it
 * launches MainActivity and closes itself; on failure it only closes. It is kept in sensor
 * landscape, and every finish plays an exit animation.
 */
package com.belberio.fbhx2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.valraren.phapthuattoithuong.R;
import com.belberio.plugin.YeahPermission;

public class PermissionActivity extends Activity {

    /**
     * Must match the list MainActivity checks, because MainActivity sends the user back here while
     * any of these is missing.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

    };

    private static String[] insertPermission(String[] array, String permission) {
        int old_length = array.length;
        String[] new_array = new String[old_length + 1];

        for (int i = 0; i < old_length; i++) {
            new_array[i] = array[i];
        }

        new_array[old_length] = permission;

        return new_array;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("PermissionActivity id:",getTaskId()+"");

        YeahPermission.initPermissions(this, permissions, new YeahPermission.PermissionsCallBack(){
            @Override
            public void onSucceed() {

                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PermissionActivity", "onResume");
        // Re-applied on each resume; the check skips the call when sensor landscape is already
        // set.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("2222222", "onActivityResult");

        // Every activity result goes to YeahPermission with its request and result codes.
        YeahPermission.onActivityResult(this, requestCode, resultCode);
    }

    @Override
    public void finish() {
        super.finish();
        Log.e("2222222", "finish");

        overridePendingTransition(0, R.anim.splash_anim);
    }
}
