/*
 * Schedules local notifications as alarms and cancels them again. addNotification builds a
 * broadcast intent for AlarmReceiver that carries the title, text and sound, registers it with
 * AlarmManager under a fresh request code and saves that code in shared preferences.
 * removeAllNotifications reads the saved codes back, rebuilds matching PendingIntents and cancels
 * them. Both methods post their work to the GL thread of the Sdk context.
 */
package com.belberio.fbhx2;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belberio.plugin.Sdk;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class LocalNotificationManager {
    /**
     * Request code for the next alarm. It goes up by one on each addNotification call and, being a
     * static field, starts again at 0 in a new process.
     */
    public static int PushCount = 0;
    public static String PushTitle = "PushTitle";
    public static String PushContent = "PushContent";
    public static String PushSound = "PushSound";
    public static String RequestCode = "RequestCode";
    public static String RequestCodeXML = "RequestCodes";
    /**
     * Codes scheduled in this process and those saved before; the whole set is written to
     * preferences on each add so removeAllNotifications can find them later.
     */
    private static Set<String> requestCodeSet = new HashSet<String>();
    public static void addNotification(final int triggerAfterSecond, final String title, final String content, final boolean isRepeat, final int intervalSecond,final String sound) {
        Sdk.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Must equal the action rebuilt in removeAllNotifications, since a PendingIntent
                // is matched by action, component and request code, not by its extras.
                String pushAction = Sdk.getContext().getPackageName() + ".pushAction";
                Log.d("Notification", "addNotification" + "(" + triggerAfterSecond + "," + title + "," + content + "," + isRepeat + "," + intervalSecond+ "," + sound +  "," +System.currentTimeMillis() + "," + (System.currentTimeMillis() + triggerAfterSecond * 1000) + ")");
                // The trigger time is now plus the delay, so triggerAfterSecond 60 fires one
                // minute after the call. The repeat interval is given in seconds and converted to
                // milliseconds, e.g. 3600 becomes 3600000.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, triggerAfterSecond);

                final AlarmManager alarmManager = (AlarmManager) Sdk.getContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null)
                    return;

                final Intent intent = new Intent(Sdk.getContext(), AlarmReceiver.class);
                intent.setAction(pushAction);
                intent.putExtra(PushTitle, title);
                intent.putExtra(PushContent, content);
                intent.putExtra(PushSound, sound);
                try {
                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request
                    // code, so a reused code schedules with the current extras instead of the old
                    // ones.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(Sdk.getContext(), PushCount, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The alarm call depends on API level. Below 21 it uses plain set or
                    // setRepeating, and 21–22 use setExact. From 23 up, one-shot alarms are set as
                    // alarm clocks, which idle mode does not defer. Repeating alarms are inexact
                    // from 21 on.
                    if (Build.VERSION.SDK_INT < 21) {
                        if (isRepeat)
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond* 1000, pendingIntent);
                        else
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    } else if (Build.VERSION.SDK_INT < 23) {
                        if (isRepeat)
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond* 1000, pendingIntent);
                        else
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    } else {
                        if (isRepeat) {
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond* 1000, pendingIntent);
                        }
                        else {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
                        }
                    }

                    requestCodeSet.add(String.valueOf(PushCount));
                    SharedPreferences sharedPreferences = Sdk.getContext().getSharedPreferences(RequestCodeXML,
                            Context.MODE_PRIVATE);
                    // Codes saved by an earlier process stay saved, and a copy is put so the
                    // changed set is written.
                    requestCodeSet.addAll(sharedPreferences.getStringSet(RequestCode, new HashSet<String>()));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putStringSet(RequestCode, new HashSet<String>(requestCodeSet));
                    editor.commit();

                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e("LocalNotification", " 本地通知失效");
                }
                // Runs even when scheduling threw, so a failed call still uses up its code.
                PushCount++;
            }
        });
    }
    /**
     * Cancels the shown notification and every alarm whose code was saved, then empties the
     * in-memory code set. If NotificationManager is null it returns first, and no alarms are
     * cancelled.
     */
    public static void removeAllNotifications()
    {
        Sdk.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                final NotificationManager notificationManager = (NotificationManager) Sdk.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null)
                    return;
                notificationManager.cancel(AlarmReceiver.NOTIFICATION_FLAG);

                AlarmManager alarmManager = (AlarmManager) Sdk.getContext().getSystemService(Context.ALARM_SERVICE);

                Set<String> defaultSet = new HashSet<String>();
                SharedPreferences sharedPreferences = Sdk.getContext().getSharedPreferences(RequestCodeXML,
                        Context.MODE_PRIVATE);
                // The empty default means nothing is cancelled when no code was ever saved.
                Set<String> savedCodes = sharedPreferences.getStringSet(RequestCode, defaultSet);

                String packageName = Sdk.getContext().getPackageName();
                // Must match the action used when the alarms were scheduled
                String action = packageName + ".pushAction";
                for (String savedCode : savedCodes) {
                    int requestCode = Integer.parseInt(savedCode);
                    Intent intent = new Intent(Sdk.getContext(), AlarmReceiver.class);
                    intent.setAction(action);
                    // This intent has no extras but still matches the scheduled one, so
                    // AlarmManager.cancel removes that alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(Sdk.getContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                }
                requestCodeSet.clear();
            }
        });

    }
}
