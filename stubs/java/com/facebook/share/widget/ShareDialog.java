/*
 * Stand-in for the Facebook SDK's share dialog (com.facebook.share.widget.ShareDialog). It can always
 * show; show() starts the share screen (action com.facebook.standin.SHARE, the link as "link") for
 * a result, and the callback manager it was registered with reports that result to its callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent("com.facebook.standin.SHARE")
                .putExtra("link", String.valueOf(content.getContentUrl())), REQUEST_CODE);
    }
}
