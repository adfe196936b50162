/*
 * Coordinates runtime permission requests from three entry points (startup, general requests and
 * resume checks) so that only one system prompt or rationale dialog runs at a time. Each entry
 * point keeps its pending permission set and callback in static fields. While a startup request or
 * a dialog is active, later requests are parked in those fields, and the success helpers replay
 * them in order: resume checks first, then general requests. A denial leads to a rationale dialog,
 * then to a retry, to the settings screen (answered in onActivityResult), or to finishing the
 * activity.
 */
package com.belberio.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.valraren.phapthuattoithuong.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.PermissionRequest;

import java.util.List;

public class YeahPermission{
    /**
     * Request code for the settings screen; onActivityResult acts only on this code.
     */
    private static final int REQ_CODE_PERMISSION = 14852;
    /**
     * Startup set and callback are kept while a startup request is outstanding and cleared by
     * initPermissionsSucceed. A non-null callback here makes the other two entry points queue
     * instead of prompting.
     */
    private static String[] initDeniedPermissions; // 当前请求的权限
    private static PermissionsCallBack initPermissionsCallBack; // 当前请求权限的回调
    /**
     * General-request set and callback are filled only when a request is queued behind another
     * flow, then replayed by a success helper and cleared by requestPermissionsSucceed.
     */
    private static String[] requestDeniedPermissions; // 当前请求的权限
    private static PermissionsCallBack requestPermissionsCallBack; // 当前请求权限的回调
    /**
     * Resume set and callback are filled when a resume check is queued. The granted handler and
     * onActivityResult read them to decide which callback to report to.
     */
    private static String[] onResumeDeniedPermissions; // 当前请求的权限
    private static PermissionsCallBack onResumePermissionsCallBack; // 当前请求权限的回调
    /**
     * Non-null once a rationale dialog is built. It is cleared only by the success helpers, not
     * when the dialog is dismissed, so later requests keep queuing until one of those helpers
     * runs.
     */
    private static AlertDialog dialog; //弹窗
    /**
     * Set to true when a resume flow starts or finishes and never set back to false, so later
     * grant and settings results prefer the resume callback.
     */
    private static boolean isOnResume;
    /**
     * Most recent request built by initPermissionRequest. It is restarted for retries from the
     * dialog and from onActivityResult.
     */
    private static PermissionRequest permissionRequest;

    /**
     * If everything is already granted, the callback fires and queued work is replayed. Otherwise
     * only the first caller's set and callback are stored; a second call while one is pending
     * restarts the request for the stored set, and its own callback is not used.
     */
    public static void initPermissions(final Activity activity, String[] deniedPermissions, PermissionsCallBack callBack) {
        Log.e("YEAH", "2222222activity1");
        if (activity == null || deniedPermissions == null) {
            return;
        }
        Log.e("YEAH", "2222222activity2");
        // Logs each missing permission separately; the result does not affect the flow.
        for(String value : deniedPermissions)
        {
            if(!AndPermission.hasPermissions(activity, new String[]{value})){
                Log.e("YEAH", "2222222" + value);
            }
        }
        if (AndPermission.hasPermissions(activity, deniedPermissions)) {
            callBack.onSucceed();
            initPermissionsSucceed(activity);

        } else {
            Log.e("YEAH", "2222222activity3");
            if (YeahPermission.initPermissionsCallBack == null && YeahPermission.initDeniedPermissions == null) {
                YeahPermission.initPermissionsCallBack = callBack;
                YeahPermission.initDeniedPermissions = deniedPermissions;
            }
            Log.e("YEAH", "2222222activity4");
            initPermissionRequest(activity, YeahPermission.initDeniedPermissions, true, YeahPermission.initPermissionsCallBack).start();
        }
    }

    /**
     * An already-granted set succeeds at once. While a dialog, a startup request or a queued
     * resume check exists, the request is stored instead, replacing any earlier queued one, and
     * replayed later. Otherwise it starts immediately with isNeed false, so a denial reports
     * onFailure without showing a dialog.
     */
    public static void requestPermissions(Activity activity, String[] deniedPermissions, PermissionsCallBack callBack) {
        if (activity == null || deniedPermissions == null) {
            return;
        }
        if (AndPermission.hasPermissions(activity, deniedPermissions)) {
            callBack.onSucceed();
            requestPermissionsSucceed(activity);
            return;
        }
        if(dialog != null || initPermissionsCallBack != null || onResumePermissionsCallBack != null){
            YeahPermission.requestPermissionsCallBack = callBack;
            YeahPermission.requestDeniedPermissions = deniedPermissions;
            return;
        }
        initPermissionRequest(activity, deniedPermissions, false, callBack).start();
    }

    /**
     * Queued while a dialog or a startup request is active. Otherwise, a missing permission
     * triggers a request only when a resume set and callback are already stored, as they are when
     * initPermissionsSucceed replays a queued check. A stored check found granted is cleared, and
     * a queued general request replayed.
     */
    public static void onResumePermissions(final Activity activity, String[] deniedPermissions, final PermissionsCallBack callBack) {
        if (activity == null || deniedPermissions == null) {
            return;
        }
        if(dialog != null || initPermissionsCallBack != null){
            YeahPermission.onResumePermissionsCallBack = callBack;
            YeahPermission.onResumeDeniedPermissions = deniedPermissions;
            return;
        }
        Log.e("YEAH", "2222222onResumePermissions");
        for(String value : deniedPermissions)
        {
            if(!AndPermission.hasPermissions(activity, new String[]{value})){
                Log.e("YEAH", "2222222ResumePermissions" + value);
            }
        }
        if (AndPermission.hasPermissions(activity, deniedPermissions)) {
            callBack.onSucceed();
            if (YeahPermission.onResumePermissionsCallBack != null) {
                onResumeDeniedPermissionsSucceed(activity);
            }
        } else {
            // A request already built during a resume flow is not started again, so repeated
            // resumes do not stack prompts.
            if(permissionRequest != null && isOnResume){
                return;
            }
            if (YeahPermission.onResumePermissionsCallBack != null && YeahPermission.onResumeDeniedPermissions != null) {
                initPermissionRequest(activity, deniedPermissions, true, callBack).start();
            }
        }
    }

    /**
     * Builds and stores a request for the given set. On grant, the caller's callback succeeds and
     * the startup or resume queue is drained. On denial, isNeed false reports failure; isNeed true
     * re-checks the grant and, if permissions are still missing, shows the rationale dialog, whose
     * Allow button opens settings or retries and whose Cancel reports failure and finishes the
     * activity.
     */
    private static PermissionRequest initPermissionRequest(final Activity activity, final String[] deniedPermissions, final boolean isNeed, final PermissionsCallBack callBack) {
        permissionRequest = AndPermission.with(activity)
            .runtime()
            .permission(deniedPermissions)
            .onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    callBack.onSucceed();
                    if(YeahPermission.initPermissionsCallBack != null && YeahPermission.initDeniedPermissions != null) {
                        initPermissionsSucceed(activity);
                    }
                    else if(YeahPermission.isOnResume && YeahPermission.onResumePermissionsCallBack != null){
                        YeahPermission.onResumeDeniedPermissionsSucceed(activity);
                    }
                }
            })
            .onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    // Non-essential requests end here: failure is reported and the general-request
                    // state is cleared.
                    if(!isNeed){
                        callBack.onFailure();
                        requestPermissionsSucceed(activity);
                    }
                    else if (AndPermission.hasPermissions(activity, deniedPermissions)) {
                        {
                            callBack.onSucceed();
                            initPermissionsSucceed(activity);
                            Log.e("YEAH", "2222222再次请求");
                        }
                    }
                    else {
                        for(String value : deniedPermissions)
                        {
                            Log.e("YEAH", "2222222请求" + value);
                            if(AndPermission.hasPermissions(activity, new String[]{value})){
                                Log.e("YEAH", "2222222再次请求" + value);
                            }
                        }
                        // When hasAlwaysDeniedPermission is true for the denied list, the startup
                        // set is narrowed to that list. For example, asking for camera and storage
                        // with only storage denied leaves just storage, so onActivityResult
                        // re-checks only that permission.
                        if(AndPermission.hasAlwaysDeniedPermission(activity, data)) {
                            Log.e("YEAH", "2222222");
                            YeahPermission.initDeniedPermissions = data.toArray(new String[0]);
                            showPermissionsDialog(activity, new PermissionsCallBack() {
                                @Override
                                public void onSucceed() {
                                    Log.e("YEAH", "2222222onSucceed");
                                    // Permissions may change while the dialog is open, so the full
                                    // set is checked again before the user is sent to settings.
                                    if (AndPermission.hasPermissions(activity, deniedPermissions)) {
                                        {
                                            callBack.onSucceed();
                                            initPermissionsSucceed(activity);
                                            Log.e("YEAH", "2222222再次请求");
                                        }
                                    }
                                    else{
                                        for(String value : deniedPermissions)
                                        {
                                            Log.e("YEAH", "2222222请求" + value);
                                            if(AndPermission.hasPermissions(activity, new String[]{value})){
                                                Log.e("YEAH", "2222222再次请求" + value);
                                            }
                                        }

                                        // Opens the settings screen with REQ_CODE_PERMISSION; its
                                        // outcome is handled in onActivityResult, not here.
                                        AndPermission.with(activity)
                                                .runtime()
                                                .setting()
                                                .start(REQ_CODE_PERMISSION);
                                    }
                                }
                                @Override
                                public void onFailure() {
                                    Log.e("YEAH", "2222222onFailure");
                                    callBack.onFailure();
                                    // Declining the dialog reports failure and then ends the
                                    // activity.
                                    activity.finish();
                                }
                            });
                        }
                        else{
                            showPermissionsDialog(activity, new PermissionsCallBack() {
                                @Override
                                public void onSucceed() {
                                    // Restarts the stored request, which prompts again for the
                                    // original set.
                                    permissionRequest.start();
                                    Log.e("YEAH", "2222222如果用户继续");
                                }
                                @Override
                                public void onFailure() {
                                    callBack.onFailure();
                                    activity.finish();
                                }
                            });
                        }
                    }
                }
            });
        return permissionRequest;
    }

    // 显示提示框
    private static void showPermissionsDialog(final Activity activity, final PermissionsCallBack dialogCallBack) {
        // setCancelable(false) keeps back presses and outside touches from dismissing the dialog.
        // Each button dismisses it and forwards to dialogCallBack: Allow to onSucceed, the other
        // button to onFailure. The instance is kept in the static dialog field, so the other entry
        // points queue while it is set.
        dialog = new AlertDialog.Builder(activity, R.style.base_dialog)
            .setTitle("Quyền hạn không đủ")
            .setMessage("Để trò chơi được vận hành bình thường, xin hãy cho phép các quyền hạn liên quan để bảo đảm được sử dụng bình thường")
            .setPositiveButton("Cho phép", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("YEAH", "2222222-showPermissionsDialog");
                    dialog.dismiss();
                    dialogCallBack.onSucceed();
                }
            })
            .setNegativeButton("Hủy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogCallBack.onFailure();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    dialogCallBack.onFailure();
                }
            })
            .setCancelable(false).create();
        dialog.show();
    }

    /**
     * Only REQ_CODE_PERMISSION is handled and resultCode is ignored; grants are read again from
     * the system.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        switch (requestCode) {
            case REQ_CODE_PERMISSION: {
                // The success branch needs each stored set, startup and resume, fully granted.
                // The resume callback is chosen first when a resume flow is active.
                boolean initIsSucceed = initDeniedPermissions == null || AndPermission.hasPermissions(activity, initDeniedPermissions);
                boolean onResumeIsSucceed = onResumeDeniedPermissions == null || AndPermission.hasPermissions(activity, onResumeDeniedPermissions);
                if(initIsSucceed && onResumeIsSucceed){
                    if(isOnResume && onResumePermissionsCallBack != null){
                        onResumePermissionsCallBack.onSucceed();
                        onResumeDeniedPermissionsSucceed(activity);
                    }
                    else if(initPermissionsCallBack != null) {
                        initPermissionsCallBack.onSucceed();
                        initPermissionsSucceed(activity);
                    }
                }
                else{
                    // If hasAlwaysDeniedPermission is true for either stored set, the stored
                    // request is started again. Otherwise failure goes to the resume or startup
                    // callback, in the same priority order.
                    boolean initAlwaysDenied = initDeniedPermissions != null && AndPermission.hasAlwaysDeniedPermission(activity, initDeniedPermissions);
                    boolean onResumeAlwaysDenied = onResumeDeniedPermissions != null && AndPermission.hasAlwaysDeniedPermission(activity, onResumeDeniedPermissions);
                    if(initAlwaysDenied || onResumeAlwaysDenied) {
                        Log.e("22222", "initAlwaysDeniedIsSucceed");
                        permissionRequest.start();
                    }
                    else{
                        if(isOnResume && onResumePermissionsCallBack != null){
                            onResumePermissionsCallBack.onFailure();
                        }
                        else if(initPermissionsCallBack != null){
                            initPermissionsCallBack.onFailure();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the startup state and the dialog, then replays at most one queued flow. A stored
     * resume check comes first and is given a fresh request with isOnResume set; a queued general
     * request runs only when no resume check is stored.
     */
    private static void initPermissionsSucceed(Activity activity){
        YeahPermission.initPermissionsCallBack = null;
        YeahPermission.initDeniedPermissions = null;
        YeahPermission.dialog = null;
        if(onResumeDeniedPermissions != null && onResumePermissionsCallBack != null){
            isOnResume = true;
            permissionRequest = null;
            YeahPermission.onResumePermissions(activity, onResumeDeniedPermissions, onResumePermissionsCallBack);
        }
        else if(requestPermissionsCallBack != null && requestDeniedPermissions != null){
            YeahPermission.requestPermissions(activity, requestDeniedPermissions, requestPermissionsCallBack);
        }
    }

    /**
     * Clears the general-request state, the dialog and the stored request. Nothing queued is
     * replayed after a general request.
     */
    private static void requestPermissionsSucceed(Activity activity){
        YeahPermission.requestPermissionsCallBack = null;
        YeahPermission.requestDeniedPermissions = null;
        YeahPermission.dialog = null;
        permissionRequest = null;
    }

    /**
     * Marks the resume flow done, clears its state and the dialog, then replays any queued general
     * request.
     */
    private static void onResumeDeniedPermissionsSucceed(Activity activity){
        YeahPermission.isOnResume = true;
        YeahPermission.dialog = null;
        YeahPermission.onResumeDeniedPermissions = null;
        YeahPermission.onResumePermissionsCallBack = null;
        if(requestPermissionsCallBack != null && requestDeniedPermissions != null){
            YeahPermission.requestPermissions(activity, requestDeniedPermissions, requestPermissionsCallBack);
        }
    }

    /**
     * Outcome callback. The rationale dialog also uses this interface, calling onSucceed for Allow
     * and onFailure for cancel.
     */
    public interface PermissionsCallBack {
        void onSucceed();
        void onFailure();
    }
}
