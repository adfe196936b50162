/*
 * Stand-in for the Facebook SDK's Graph API request (com.facebook.GraphRequest). No network: a "me"
 * request answers on the main thread with the stand-in user below, under the token's user id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Facebook SDK, which returns the requested fields, executeAsync always returns the
 * same five keys here, with only the id taken from the token.
 */
public class GraphRequest {
    /** The stand-in Facebook user. */
    public static final String STANDIN_NAME = "Stand-in User";
    public static final String STANDIN_EMAIL = "standin.user@example.com";
    public static final String STANDIN_GENDER = "male";
    public static final String STANDIN_TOKEN_FOR_BUSINESS = "standin-token-for-business";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Stored but never read by executeAsync, so setting a fields parameter changes nothing in this
     * stub.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject user = new JSONObject();
        try {
            user.put("id", accessToken.getUserId());
            user.put("name", STANDIN_NAME);
            user.put("email", STANDIN_EMAIL);
            user.put("gender", STANDIN_GENDER);
            user.put("token_for_business", STANDIN_TOKEN_FOR_BUSINESS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new GraphResponse(user));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
