/*
 * Stand-in for the Facebook SDK's result router (com.facebook.CallbackManager). The stand-in logins
 * answer by themselves; the stand-in share and game request dialogs start their screen for a result
 * and register here for its request code, and onActivityResult hands that result to the dialog's
 * callback: RESULT_OK is success (or an error when the result carries "error_message"), anything
 * else is a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, Route<?>> routes = new HashMap<>();

    /** Turns a dialog screen's result data into the dialog's result type. */
    public interface ResultReader<T> {
        T read(Intent data);
    }

    private static class Route<T> {
        final FacebookCallback<T> callback;
        final ResultReader<T> reader;

        Route(FacebookCallback<T> callback, ResultReader<T> reader) {
            this.callback = callback;
            this.reader = reader;
        }

        void deliver(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data != null && data.hasExtra("error_message")) {
                callback.onError(new FacebookException(data.getStringExtra("error_message")));
            } else {
                callback.onSuccess(reader.read(data != null ? data : new Intent()));
            }
        }
    }

    public <T> void register(int requestCode, FacebookCallback<T> callback, ResultReader<T> reader) {
        routes.put(requestCode, new Route<>(callback, reader));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Route<?> route = routes.get(requestCode);
        if (route == null) {
            return false;
        }
        route.deliver(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
