/*
 * Stand-in for the Facebook SDK's game request dialog (com.facebook.share.widget.GameRequestDialog).
 * It can always show; show() starts the request screen (action com.facebook.standin.GAME_REQUEST,
 * the content as "content") for a result, and the callback manager it was registered with reports
 * that result to its callback: the request id from "request", the recipients from "to".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 64213;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(GameRequestContent content) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            List<String> to = data.getStringArrayListExtra("to");
            return new Result(data.getStringExtra("request"), to != null ? to : new ArrayList<String>());
        });
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent("com.facebook.standin.GAME_REQUEST")
                .putExtra("content", content.toString()), REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
