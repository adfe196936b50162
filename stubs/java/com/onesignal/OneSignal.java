/*
 * Stand-in for the OneSignal push SDK (com.onesignal.OneSignal): the init builder logs its settings;
 * no push service is contacted.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribe;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribe = unsubscribe;
            return this;
        }

        public void init() {
            Log.i("OneSignal", "init inFocusDisplaying=" + displayOption + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribe);
        }
    }
}
