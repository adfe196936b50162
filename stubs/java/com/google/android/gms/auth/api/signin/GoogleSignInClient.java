/*
 * Stand-in for the Google sign-in client (com.google.android.gms.auth.api.signin.GoogleSignInClient).
 * Its sign-in intent names an action no activity here handles; the result is whatever the caller's
 * onActivityResult is handed, read by GoogleSignIn.getSignedInAccountFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public void signOut() {
        Log.i("GoogleSignInClient", "signOut");
    }
}
