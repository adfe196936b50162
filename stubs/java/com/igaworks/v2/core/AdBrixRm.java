/*
 * Stand-in for the AdBrix Remastered tracker (com.igaworks.v2.core.AdBrixRm) and its nested types:
 * logs what it is given (tag "AdBrixRm"); nothing is sent.
 */
package com.igaworks.v2.core;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdBrixRm {
    private static final String TAG = "AdBrixRm";

    public static void event(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void event(String eventName, AttrModel attrModel) {
        Log.i(TAG, "event " + eventName + " " + attrModel);
    }

    public static void login(String userId) {
        Log.i(TAG, "login " + userId);
    }

    public static void setRegistrationId(String token) {
        Log.i(TAG, "setRegistrationId " + token);
    }

    public static void setPushIconStyle(Context context, String smallIcon, String largeIcon, PushColor color) {
        Log.i(TAG, "setPushIconStyle " + smallIcon + " " + largeIcon + " " + color);
    }

    public static void setNotificationOption(Context context, int priority, int visibility) {
        Log.i(TAG, "setNotificationOption " + priority + " " + visibility);
    }

    public static void setEventUploadCountInterval(AdBrixEventUploadCountInterval interval) {
        Log.i(TAG, "setEventUploadCountInterval " + interval);
    }

    public static void setEventUploadTimeInterval(AdBrixEventUploadTimeInterval interval) {
        Log.i(TAG, "setEventUploadTimeInterval " + interval);
    }

    public static void setPushEnable(boolean enable) {
        Log.i(TAG, "setPushEnable " + enable);
    }

    public enum AdBrixEventUploadCountInterval {
        MIN
    }

    public enum AdBrixEventUploadTimeInterval {
        MIN
    }

    public enum PushColor {
        YELLOW
    }

    public enum CommonSignUpChannel {
        Google
    }

    public static class AttrModel {
        private final Map<String, Object> attrs = new LinkedHashMap<>();

        public AttrModel setAttrs(String key, Object value) {
            attrs.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return attrs.toString();
        }
    }

    public static class CommonProperties {
        public static class SignUp {
            private AttrModel attrModel;

            public SignUp setAttrModel(AttrModel attrModel) {
                this.attrModel = attrModel;
                return this;
            }

            @Override
            public String toString() {
                return "SignUp " + attrModel;
            }
        }
    }

    public static class GameProperties {
        public static class TutorialComplete {
            private boolean isSkip;
            private AttrModel attrModel;

            public TutorialComplete setIsSkip(boolean isSkip) {
                this.isSkip = isSkip;
                return this;
            }

            public TutorialComplete setAttrModel(AttrModel attrModel) {
                this.attrModel = attrModel;
                return this;
            }

            @Override
            public String toString() {
                return "TutorialComplete isSkip=" + isSkip + " " + attrModel;
            }
        }
    }
}
