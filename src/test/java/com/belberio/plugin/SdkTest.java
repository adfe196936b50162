/*
 * The game's bridge calls besides login and pay: tracking milestones and events, manifest values,
 * the support list, leaving the game and the resume/destroy hooks.
 */
package com.belberio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belberio.fbhx2.MainActivity;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;

import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /** Events of this name the stand-in server's event log received. */
    private static int logged(String event) {
        int n = 0;
        // Matches the exact JSON text "eventName":"<event>" in each request body to /ads/v1/log.
        // Callers compare with a count taken earlier, so events logged before the test don't
        // matter.
        for (Map<String, String> request : AccountServer.start().requests("/ads/v1/log")) {
            n += request.get("body").contains("\"eventName\":\"" + event + "\"") ? 1 : 0;
        }
        return n;
    }

    /** What an analytics stand-in logged with this text. */
    private static long analytics(String tag, String text) {
        // Counts log lines under the tag whose message equals the text exactly.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(text)).count();
    }

    @Test
    public void trackingEventFiresOncePerInstall() {
        GameRun.launchGame();
        int before = logged("vtc_complete_load_server_list");
        Sdk.submitGameInfo("7", "Ann", 1, "S1", "1", 0, 10);
        Sdk.submitGameInfo("7", "Ann", 1, "S1", "1", 0, 10);
        assertTrue(GameRun.idleUntil(() -> logged("vtc_complete_load_server_list") > before));
        // An extra idle after the first event arrives gives a duplicate time to show before the
        // exact count is checked.
        GameRun.idle();
        assertEquals(before + 1, logged("vtc_complete_load_server_list"));
        assertEquals(1, analytics("AdBrixRm", "event vtc_complete_load_server_list"));
        assertEquals(1, analytics("AppsFlyerLib", "trackEvent vtc_complete_load_server_list null"));
        assertEquals(1, analytics("FirebaseAnalytics", "logEvent vtc_complete_load_server_list null"));
    }

    @Test
    public void milestonesFireOnceAndOtherTypesSendNothing() {
        GameRun.launchGame();
        String[] milestones = {"vtc_complete_tutorial", "vtc_complete_over_tutorial", "vtc_complete_first_level"};
        int[] before = new int[milestones.length];
        for (int i = 0; i < milestones.length; i++) {
            before[i] = logged(milestones[i]);
        }
        // Types 5, 6 and 7, each sent twice, match the three milestones in order; each milestone
        // must end exactly one above its earlier count.
        for (int dataType : new int[]{5, 6, 7, 5, 6, 7}) {
            Sdk.submitGameInfo("7", "Ann", 1, "S1", "1", 0, dataType);
        }
        assertTrue(GameRun.idleUntil(() -> logged(milestones[2]) > before[2]
                && analytics("SplayGameSDK", "trackFirstOpen") > 0)); // init's last event is out
        // The AdBrixRm log size is taken after init's last event is out, so the equal size later
        // shows that types 4 and 13 and the unknown event added nothing.
        int adBrix = ShadowLog.getLogsForTag("AdBrixRm").size();
        Sdk.submitGameInfo("7", "Ann", 1, "S1", "1", 0, 4);
        Sdk.submitGameInfo("7", "Ann", 1, "S1", "1", 0, 13);
        SplayGameSDK.Companion.getInstance().trackEvent(Sdk.getContext(), "vtc_unknown");
        GameRun.idle();
        for (int i = 0; i < milestones.length; i++) {
            assertEquals(milestones[i], before[i] + 1, logged(milestones[i]));
        }
        assertEquals(adBrix, ShadowLog.getLogsForTag("AdBrixRm").size());
        // trackEvent with an unknown name logs "Event name not exist" once under the SplayGameSDK
        // tag.
        assertEquals(1, analytics("SplayGameSDK", "Event name not exist"));
    }

    @Test
    public void bridgeCallsReachManifestScreenAndEngine() {
        MainActivity game = GameRun.launchGame();
        // getApiInfor returns manifest values by key and null for a missing key; the support list
        // holds six entries separated by "|".
        assertEquals("stand-in-appsflyer-key", Sdk.getApiInfor("appflyer.key"));
        assertEquals("false", Sdk.getApiInfor("sandbox"));
        assertNull(Sdk.getApiInfor("no.such.key"));
        assertEquals(6, Sdk.getSupportList().split("\\|").length);

        // The orientation is forced to portrait first, so setting sensor landscape can be seen to
        // come from Sdk.onResume.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Sdk.onResume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // A back key-down on the game finishes it.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
    }

    @Test
    public void destroyUnregistersTheSdkReceiver() {
        GameRun.launchGame();
        // The logout broadcast sent before onDestroy reaches the script as "3 LOGOUT"; the one
        // sent after it must not, so the list holds one entry.
        Sdk.setCallback(3);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(GameRun.app());
        broadcasts.sendBroadcast(new Intent("com.splay.logout.success"));
        GameRun.idle();
        Sdk.onDestroy();
        broadcasts.sendBroadcast(new Intent("com.splay.logout.success"));
        GameRun.idle();
        assertEquals(Arrays.asList("3 LOGOUT"), GameRun.scriptCalls());
    }
}
