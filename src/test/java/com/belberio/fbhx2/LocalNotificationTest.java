/*
 * Local notifications: the game schedules one through Sdk.pushNotification, the fired alarm posts
 * it through AlarmReceiver, and Sdk.onResume cancels what is shown and every saved alarm.
 */
package com.belberio.fbhx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.belberio.plugin.Sdk;
import com.valraren.phapthuattoithuong.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Under Robolectric the alarm and notification services are shadows, so a test can read the
 * scheduled alarms, fire one at once and look at what was posted, without waiting in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static AlarmManager alarms() {
        return (AlarmManager) GameRun.app().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) GameRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensTheGame() {
        GameRun.launchGame();
        long before = System.currentTimeMillis();
        // Every argument is a string. The check below expects the alarm at least 60000 ms after
        // the call, so the first argument, "60", is read as seconds; the empty last argument
        // leaves the default sound.
        Sdk.pushNotification("60", "Quà", "Đăng nhập nhận quà", "0", "3600", "");
        GameRun.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // before is taken ahead of the call, so the bound before + 60 * 1000 holds however long
        // scheduling takes.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);

        // Firing delivers the alarm's intent now, and the posted notification is then found under
        // the id AlarmReceiver.NOTIFICATION_FLAG.
        shadowOf(alarms()).fireAlarm(alarm);
        GameRun.idle();
        Notification shown = shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFICATION_FLAG);
        assertEquals("Quà", shadowOf(shown).getContentTitle().toString());
        assertEquals("Đăng nhập nhận quà", shadowOf(shown).getContentText().toString());
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
        // Tapping the notification must open the game: the saved intent of its content
        // PendingIntent names MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        Sdk.onResume();
        GameRun.idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void savedRequestCodesAreCancelledOnResume() {
        MainActivity game = GameRun.launchGame();
        // PushCount is read before the pushes. The saved codes first and first + 1 show that each
        // push takes the current count as its request code and then counts up.
        int first = LocalNotificationManager.PushCount;
        Sdk.pushNotification("60", "A", "a", "1", "3600", "chime");
        Sdk.pushNotification("120", "B", "b", "0", "3600", "");
        GameRun.idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The codes are kept as strings in one string set of the RequestCodeXML preferences, the
        // set whose alarms onResume cancels.
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(first), String.valueOf(first + 1))),
                game.getSharedPreferences(LocalNotificationManager.RequestCodeXML, Context.MODE_PRIVATE)
                        .getStringSet(LocalNotificationManager.RequestCode, null));

        // The alarm due first is the 60-second push, the one that named the sound "chime".
        ShadowAlarmManager.ScheduledAlarm repeating = shadowOf(alarms()).peekNextScheduledAlarm();
        shadowOf(alarms()).fireAlarm(repeating);
        GameRun.idle();
        Notification shown = shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFICATION_FLAG);
        assertEquals(Uri.parse("android.resource://" + game.getPackageName() + "/chime"), shown.sound);

        Sdk.onResume();
        GameRun.idle();
        // Both alarms are gone, including the 120-second one, which was never fired.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theFileANewProcessReadsKeepsEveryCode() throws Exception {
        // A code from an earlier run; commit writes the file before the game starts.
        GameRun.app().getSharedPreferences(LocalNotificationManager.RequestCodeXML, Context.MODE_PRIVATE).edit()
                .putStringSet(LocalNotificationManager.RequestCode, Collections.singleton("70")).commit();
        GameRun.launchGame();
        int first = LocalNotificationManager.PushCount;
        Sdk.pushNotification("60", "A", "a", "0", "3600", "");
        Sdk.pushNotification("120", "B", "b", "0", "3600", "");
        GameRun.idle();
        // The XML file itself is read, since a new process loads the codes from it and not from
        // the set in memory. All three codes must be there, so new codes are added to the old ones
        // and do not replace them.
        File saved = new File(GameRun.app().getDataDir(), "shared_prefs/" + LocalNotificationManager.RequestCodeXML + ".xml");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        for (String code : Arrays.asList("70", String.valueOf(first), String.valueOf(first + 1))) {
            assertTrue(text, text.contains("<string>" + code + "</string>"));
        }
    }
}
