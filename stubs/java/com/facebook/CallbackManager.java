/*
 * Stand-in for the Facebook SDK's result router (com.facebook.CallbackManager). The stand-in logins
 * and dialogs answer by themselves, so no activity result is ever theirs: onActivityResult is false.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
