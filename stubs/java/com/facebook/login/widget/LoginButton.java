/*
 * Stand-in for the Facebook SDK's login button (com.facebook.login.widget.LoginButton): a Button that,
 * when clicked, logs in through the stand-in LoginManager with the callback registered on it.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private List<String> permissions = new ArrayList<>();
    private Fragment fragment;
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager manager = LoginManager.getInstance();
                manager.registerCallback(callbackManager, callback);
                // With no fragment set, this passes a null activity, where the real button uses
                // its own context's activity.
                manager.logInWithReadPermissions(fragment != null ? fragment.getActivity() : null, permissions);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }
}
