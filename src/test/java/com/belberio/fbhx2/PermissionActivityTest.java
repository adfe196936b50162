/*
 * Storage permissions before the game: AndPermission asks through its BridgeActivity, which the
 * test answers as the user would; a denial leads to the rationale dialog.
 */
package com.belberio.fbhx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.belberio.plugin.YeahPermission;
import com.valraren.testing.GameRun;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The storage pair the screen asks for before the game; granting both is enough for the game
     * to start.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Waits until the activity last started is of this class, and takes its intent. */
    private static Intent started(Class<? extends Activity> type) {
        // peek leaves the intent queued until one of the wanted class heads the queue. Only then
        // does getNextStartedActivity remove it, so the next wait looks at later starts.
        assertTrue(GameRun.idleUntil(() -> {
            Intent last = shadowOf(GameRun.app()).peekNextStartedActivity();
            return last != null && new ComponentName(GameRun.app(), type).equals(last.getComponent());
        }));
        return shadowOf(GameRun.app()).getNextStartedActivity();
    }

    /** Waits for AndPermission to start its BridgeActivity, then answers its request. */
    private static void answer(boolean grant) {
        Intent ask = started(BridgeActivity.class);
        // The bridge is built from the intent AndPermission sent, and setup takes it to resumed,
        // where it makes the system request that is read back below.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, ask).setup().get();
        // Removed so that the next started() call finds what follows and not this screen.
        shadowOf(GameRun.app()).getNextStartedActivity(); // the system's permission screen
        // The permissions are read from the request itself, so one helper answers both the storage
        // round and the phone-state round.
        String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
        // A new int array is all 0, which is PERMISSION_GRANTED, so only a denial needs filling.
        int[] results = new int[asked.length];
        if (grant) {
            // The shadow's permission state is set as well, so later permission checks agree with
            // the answer.
            shadowOf(GameRun.app()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            shadowOf(GameRun.app()).denyPermissions(asked);
        }
        // Hands the answer to the bridge as the system's reply would come.
        bridge.onRequestPermissionsResult(1, asked, results);
    }

    /** YeahPermission's state lives in statics, reset by a new process. */
    @Before
    public void newProcess() throws Exception {
        // Each static that is not final goes back to false if boolean and to null otherwise, so a
        // request queued by one test cannot leak into the next.
        for (Field field : YeahPermission.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    private static void assertGameStarts(Activity screen) {
        started(MainActivity.class);
        // Starting the game also finishes the permission screen.
        assertTrue(screen.isFinishing());
    }

    /** Denies, then waits for the rationale dialog. */
    private static AlertDialog denyUntilRationale() {
        answer(false);
        assertTrue(GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title pins down which dialog appeared: the rationale shown after a denial.
        assertEquals("Quyền hạn không đủ", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void grantedStartsTheGame() {
        // After setup the screen has started its storage request, which answer waits for.
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        answer(true);
        assertGameStarts(screen);
    }

    @Test
    public void deniedThenCancelClosesWithoutTheGame() {
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        denyUntilRationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameRun.idle();
        assertTrue(screen.isFinishing());
        // Cancel finishes the screen and starts nothing, so MainActivity never runs.
        assertNull(shadowOf(GameRun.app()).getNextStartedActivity());
    }

    @Test
    public void deniedThenAllowAsksAgain() {
        // With the rationale flag set, the denial is not for good, so Allow asks again through a
        // new bridge round and does not open settings.
        for (String permission : STORAGE) {
            shadowOf(GameRun.app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        denyUntilRationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(true);
        assertGameStarts(screen);
    }

    @Test
    public void deniedForGoodThenAllowOpensSettingsAndItsResultCounts() {
        // No rationale flag is set here, so the denial counts as for good and Allow opens the
        // app's details settings.
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        denyUntilRationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(GameRun.app()).grantPermissions(STORAGE);
        // The settings screen returns RESULT_CANCELED, yet the game starts: the screen checks the
        // permissions again and does not rely on the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertGameStarts(screen);
    }

    @Test
    public void requestsMadeDuringStartupReplayResumeCheckFirst() {
        List<String> order = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Both calls come while the storage request is open. order stays empty, so they wait in a
        // queue and do not run now.
        YeahPermission.requestPermissions(screen, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, record("request", order));
        YeahPermission.onResumePermissions(screen, new String[]{Manifest.permission.READ_PHONE_STATE}, record("resume", order));
        assertTrue(order.isEmpty());
        answer(true);
        answer(true); // the resume check asks for its own permission
        assertGameStarts(screen);
        assertTrue(GameRun.idleUntil(() -> order.size() == 2));
        // The resume check is replayed before the request, though onResumePermissions was called
        // second.
        assertEquals(Arrays.asList("resume ok", "request ok"), order);
    }

    @Test
    public void resumeCheckFoundGrantedStillReplaysTheQueuedRequest() {
        // READ_PHONE_STATE is granted beforehand, so only the storage round needs an answer. The
        // resume check passes without asking, and the queued request still runs after it.
        shadowOf(GameRun.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        List<String> order = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        YeahPermission.requestPermissions(screen, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, record("request", order));
        YeahPermission.onResumePermissions(screen, new String[]{Manifest.permission.READ_PHONE_STATE}, record("resume", order));
        answer(true);
        assertGameStarts(screen);
        assertTrue(GameRun.idleUntil(() -> order.size() == 2));
        assertEquals(Arrays.asList("resume ok", "request ok"), order);
    }

    /**
     * Each callback appends its name with "ok" or "failed", so order shows which callbacks ran and
     * in what sequence.
     */
    private static YeahPermission.PermissionsCallBack record(String name, List<String> order) {
        return new YeahPermission.PermissionsCallBack() {
            public void onSucceed() { order.add(name + " ok"); }
            public void onFailure() { order.add(name + " failed"); }
        };
    }
}
