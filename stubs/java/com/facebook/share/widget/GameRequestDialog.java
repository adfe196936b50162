/*
 * Stand-in for the Facebook SDK's game request dialog (com.facebook.share.widget.GameRequestDialog).
 * It can always show; show() reports success, on the main thread, to the callback registered by
 * then, with a stand-in request id and no recipients.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    public static final String STANDIN_REQUEST_ID = "standin-request-1";

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public boolean canShow(GameRequestContent content) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        Log.i("GameRequestDialog", "show " + content);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new Result(STANDIN_REQUEST_ID, Collections.<String>emptyList()));
                }
            }
        });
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
