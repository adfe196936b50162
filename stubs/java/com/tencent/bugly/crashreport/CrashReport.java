/*
 * Stand-in for the Bugly crash reporter (com.tencent.bugly.crashreport.CrashReport): logs the settings
 * it is given; nothing is reported anywhere.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i("CrashReport", "initCrashReport appId=" + appId + " debug=" + debug + " " + strategy);
    }

    public static class UserStrategy {
        private boolean uploadProcess;
        private String appChannel;
        private String appVersion;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        @Override
        public String toString() {
            return "uploadProcess=" + uploadProcess + " appChannel=" + appChannel + " appVersion=" + appVersion;
        }
    }
}
