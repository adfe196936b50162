/*
 * The start: MainActivity hands over to PermissionActivity without storage permission, and with it
 * runs entry(), which sets up the SDK bridge and the SDK.
 */
package com.belberio.fbhx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belberio.plugin.Sdk;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void withoutStoragePermissionHandsOverToPermissionActivity() {
        // Only create runs and no permission is granted, so MainActivity must start
        // PermissionActivity at once.
        Robolectric.buildActivity(MainActivity.class).create();
        // getNextStartedActivity takes the first start, so the handover must be the first activity
        // MainActivity starts.
        Intent next = shadowOf(GameRun.app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withPermissionsEntrySetsUpTheSdk() {
        MainActivity game = GameRun.launchGame();
        // assertSame checks identity: the bridge holds this very activity as its context.
        assertSame(game, Sdk.getContext());
        assertNotNull(SplayGameSDK.Companion.getInstance());
        // After entry() the SDK exists and already holds its configuration.
        assertNotNull(SplayGameSDK.Companion.getInstance().getConfiguration());
    }
}
