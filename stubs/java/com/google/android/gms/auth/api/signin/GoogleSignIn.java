/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). A sign-in result
 * intent gives the stand-in user below; a missing intent means the user cancelled (ApiException 12501).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The stand-in Google user. */
    public static final String STANDIN_ID = "100000000000000000001";
    public static final String STANDIN_NAME = "Stand-in User";
    public static final String STANDIN_EMAIL = "standin.user@example.com";
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<>(new GoogleSignInAccount(STANDIN_ID, STANDIN_NAME, STANDIN_EMAIL), null);
    }
}
