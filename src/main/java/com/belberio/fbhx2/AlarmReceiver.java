/*
 * Turns a fired alarm broadcast into a status-bar notification. It reads back the title, text and
 * sound name that LocalNotificationManager put in the intent extras, using the same keys, and
 * posts them. Tapping the notification opens MainActivity.
 */
package com.belberio.fbhx2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valraren.phapthuattoithuong.R;

public class AlarmReceiver extends WakefulBroadcastReceiver  {

    /**
     * Every notification is posted under this one id, so a new alarm replaces the one still
     * showing, and removeAllNotifications cancels it by the same id.
     */
    public static int NOTIFICATION_FLAG = 1;
    public static int PushCount = 1;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("jwqy","AlarmReceiverAlarmReceiverAlarmReceiverAlarmReceiver");
        notifiy(context,intent.getStringExtra(LocalNotificationManager.PushTitle),intent.getStringExtra(LocalNotificationManager.PushContent),intent.getStringExtra(LocalNotificationManager.PushSound));
    }
    private void notifiy(Context context,String title,String content,String sound) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.icon);
        builder.setTicker(content);

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);

        builder.setNumber(PushCount);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if(sound.isEmpty()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }else {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        }

        notificationManager.notify(NOTIFICATION_FLAG, notification);

    }

}
