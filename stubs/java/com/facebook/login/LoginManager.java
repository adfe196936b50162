/*
 * Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager). No Facebook app or
 * web page: a login completes at once, on the main thread, with the stand-in user's token below,
 * reported to the callback registered last.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The stand-in Facebook user's access token and user id. */
    public static final String STANDIN_TOKEN = "standin-facebook-access-token";
    public static final String STANDIN_USER_ID = "100000000000002";

    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(new LoginResult(new AccessToken(STANDIN_TOKEN, STANDIN_USER_ID)));
                }
            }
        });
    }

    public void logOut() {
        Log.i("LoginManager", "logOut");
    }
}
