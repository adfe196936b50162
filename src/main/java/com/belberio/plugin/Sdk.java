/*
 * Bridges a script layer to a game SDK through static methods. init stores the activity, registers
 * a local broadcast receiver for the SDK's login, logout and purchase actions, and creates the SDK
 * instance. After that, login, logout, pay and submitGameInfo post SDK calls onto the UI thread.
 * Results come back through VTCMReceiver, which moves to the GL thread and calls the script
 * function whose handle setCallback saved. All state is static and shared, so init must run before
 * any call that reads _context or sdk, and onDestroy removes the receiver that init registered.
 */
package com.belberio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.ReflectionHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.valraren.gamesdk.callback.OnPostFacebookListener;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.core.SplayReceiver;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;
import com.belberio.fbhx2.LocalNotificationManager;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.lang.reflect.Field;

public class Sdk
{
    /**
     * Activity set by init. Every UI-thread post, toast and package lookup in this class reads it,
     * so it stays null until init runs.
     */
    private static UnityPlayerNativeActivity _context;
    /**
     * Script function handle from setCallback. Login and logout results are passed to it as
     * pipe-separated strings.
     */
    private static int _luaCallback;

    private static String apiKey = "YOUR_API_KEY";
    private static String sandboxApiKey = "YOUR_SANDBOX_API_KEY";


    private static int _shareCallback;

    public static void loadLibrary()
    {

    }

    /**
     * The receiver is registered with LocalBroadcastManager, so only in-process broadcasts
     * carrying one of the six actions reach it. Registration happens before the SDK is created, so
     * the listener is already in place when SDK init runs.
     */
    public static boolean init(final UnityPlayerNativeActivity context)
    {
        _context = context;

        receiver = new VTCMReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.splay.login.success");
        intentFilter.addAction("com.splay.login.error");
        intentFilter.addAction("com.splay.logout.success");
        intentFilter.addAction("com.splay.login.cancel");
        intentFilter.addAction("com.splay.logout.error");
        intentFilter.addAction("com.splay.purchase.finished");

        // Broadcast local instead of global across the system
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        // The returned instance is kept in the static sdk field and reused by every later SDK call
        // in this class and in the receiver.
        sdk = SplayGameSDK.init(context, apiKey, sandboxApiKey);

        sdk.initCrashlytic(context);

        return true;
    }

    public static UnityPlayerNativeActivity getContext()
    {
        return _context;
    }

    /**
     * Looks up the application's manifest meta-data by key and returns the value through toString,
     * so an integer entry 42 comes back as "42"; an absent key gives null. If the package lookup
     * throws NameNotFoundException, the trace is printed and null is returned.
     */
    public static String getApiInfor( String keyName )
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try
        {
            packageManager = _context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(_context.getPackageName(),PackageManager.GET_META_DATA);

            Object value = applicationInfo.metaData == null ? null : applicationInfo.metaData.get(keyName);
            return value == null ? null : value.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static void share(final int type, final String text, final String title, final String description, int shareCallback)
    {
        _shareCallback = shareCallback;

        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {
            }
        });
    }

    /**
     * Capabilities advertised to the script side as one pipe-separated string; splitting it on |
     * gives six entries.
     */
    public static String getSupportList()
    {
        return "login|logout|pay|UserCenter|share|switchAccount";
    }
    /**
     * Should be set before a login result arrives, because the receiver passes whatever handle is
     * stored at the moment the broadcast is handled.
     */
    public static void setCallback(int nLuaCallback)
    {
        _luaCallback = nLuaCallback;
    }

    /**
     * Only shows the form on the UI thread. The outcome arrives later as a broadcast handled by
     * VTCMReceiver, not as a return value.
     */
    public static void login()
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                //call login SDK

                if (sdk != null) {
                    sdk.showLoginForm();
                }
            }
        });
    }

    public static void UserCenter()
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {
            }
        });
    }

    /**
     * Success is reported to the script later, through VTCMReceiver.onLogoutSuccess.
     */
    public static void logout()
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                if (sdk != null) {
                    sdk.logout(false);
                }
            }
        });
    }

    public static void showToolBar()
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {}
        });
    }

    public static void enterPlatform()
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {}
        });
    }

    /**
     * Only productID and orderNum are forwarded to buyInAppItem. The other arguments are accepted
     * but not read here.
     */
    public static void pay(
            final int price,
            final String productID,
            final String productName,
            final String productDesc,
            final String serverId,
            final String roleId,
            final String currency,
            final String orderNum,
            final String extra
    )
    {
        _context.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                if (sdk != null) {
                    sdk.buyInAppItem(productID, orderNum);
                }
            }
        });
    }

    public static void exitGame() {
        Cocos2dxHelper.exitGame();
    }

    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    }

    public static void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {

    }

    /**
     * Each resume forces sensor landscape when the activity requests any other orientation. It
     * then removes all notifications held by LocalNotificationManager.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public static void onResume()
    {
        if (_context.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        LocalNotificationManager.removeAllNotifications();
    }

    public static void onStart() {
    }

    public static void onPause()
    {
        Log.i("YEAH", "onPause 1");
    }

    /**
     * Numeric arguments arrive as strings and are parsed with Integer.valueOf on the UI thread, so
     * they must hold decimal integers. Repetition is on only when isRepeat is exactly "1"; "0" or
     * "true" both mean no repeat.
     */
    public static void pushNotification(final String triggerAfterSecond, final String title, final String content, final String isRepeat, final String intervalSecond, final String sound)
    {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalNotificationManager.addNotification(Integer.valueOf(triggerAfterSecond), title, content, isRepeat.equals("1"), Integer.valueOf(intervalSecond), sound);
            }
        });
    }

    /**
     * Unregisters the static receiver that init registered, so this call pairs with one earlier
     * init.
     */
    public static void onDestroy() {
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(receiver);
    }

    public static void onStop() {
    }


    /**
     * dataType selects the tracking call. Values 5, 6 and 7 send tutorial or first-level
     * milestones for userId, 8 to 12 each send one named event, and any other value sends nothing.
     * For example, dataType 10 records vtc_complete_load_server_list. The role, server and VIP
     * arguments are not read.
     */
    public static void submitGameInfo(final String userId, final String roleName, final int roleId, final String serverName, final String serverId, final int roleVip,final int dataType) {

        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataType == 5) {
                    sdk.trackCompleteTutorial(_context, userId, true);
                }
                else if (dataType == 6) {
                    sdk.trackCompleteOverTutorial(_context, userId, true);
                }
                else if (dataType == 7) {
                    sdk.trackFirstCompleteLevel(_context, userId, true);
                }
                else if (dataType == 8) {
                    sdk.trackEvent(_context, "vtc_complete_extract_obb");
                }

                else if (dataType == 9) {
                    sdk.trackEvent(_context, "vtc_complete_first_update");
                }
                else if (dataType == 10) {
                    sdk.trackEvent(_context, "vtc_complete_load_server_list");
                }
                else if (dataType == 11) {
                    sdk.trackEvent(_context, "vtc_complete_load_role");
                }
                else if (dataType == 12) {
                    sdk.trackEvent(_context, "vtc_complete_create_role");
                }
            }
        });
    }

    public static int times = 0;
    private static boolean isHide = true;

    /**
     * Compares the BuildConfig FLAVOR field with a fixed flavor name. The "" + prefix turns a null
     * from getBuildConfigValue into the string "null", so a missing field yields false rather than
     * a NullPointerException.
     */
    public static boolean isZF() {
        String FLAVOR = "" + getBuildConfigValue(UnityPlayer.currentActivity, "FLAVOR");
        boolean isZF = "越南审核".equals(FLAVOR);

        Log.e("FLAVOR","FLAVOR:"+FLAVOR + "isZF:"+isZF);
        return isZF;
    }

    /**
     * Loads <packageName>.BuildConfig by reflection and reads a public field with get(null), which
     * works only for static fields. A missing class or field, or an access failure, prints the
     * trace and returns null.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    static SplayGameSDK sdk;
    static VTCMReceiver receiver;
    static OnPostFacebookListener fbListener;

    /**
     * Handles the SDK's local broadcasts through SplayReceiver callbacks. Success paths move to
     * the GL thread before calling the script, while error messages are shown as toasts on the
     * calling thread.
     */
    public static class VTCMReceiver extends SplayReceiver {

        @Override
        public void onLoginSuccess(final SplaySession user) {
            // The work is posted with runOnGLThread, so the tracking calls and the native script
            // call run on the GL thread rather than the broadcast thread.
            _context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("mytest", "run: on login success " + _luaCallback);

                    // Two tracking calls are made on every successful login, before the script is
                    // notified.
                    sdk.trackFirstCompleteLevel(_context, user.userId, true);

                    sdk.trackEvent(_context, "vtc_complete_load_sdk");

                    // Fields are joined with |; for example, token abc, id 7 and name Ann produce
                    // LOGIN|abc|7|Ann.
                    ReflectionHelper.nativeCallLuaFunctionWithString(_luaCallback, "LOGIN|" + user.accessToken + "|" + user.userId + "|" + user.userName);
                }
            });
        }

        public void onLoginError(String message) {
            Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
        }

        public void onLoginCancel() {
        }

        @Override
        public void onLogoutSuccess() {
            Log.d("mytest", "onLogoutSuccess: ---");
            _context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Logout is reported as the bare string LOGOUT, with no fields.
                    ReflectionHelper.nativeCallLuaFunctionWithString(_luaCallback, "LOGOUT");
                }
            });

        }

        public void onLogoutError(String message) {
            Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
        }

        public void onPurchaseFinished(String message, SplayTransResult purchaseResult) {

        }
    }
}
