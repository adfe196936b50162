/*
 * SDK calls offered to the game: a Facebook share and invite, whose dialogs answer through the
 * game activity's result (MainActivity -> Sdk -> SplayGameSDK.handleActivityResult), and the
 * image upload for the logged-in user.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belberio.fbhx2.MainActivity;
import com.belberio.plugin.Sdk;
import com.valraren.gamesdk.callback.OnInviteFacebookListener;
import com.valraren.gamesdk.callback.OnPostFacebookListener;
import com.valraren.gamesdk.callback.OnUploadImageListener;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    /**
     * Every listener in this class appends what it hears here in order, so one list comparison
     * checks all callbacks of a test.
     */
    private final List<String> heard = new ArrayList<>();

    private final OnPostFacebookListener post = new OnPostFacebookListener() {
        @Override
        public void onSuccess(String requestId) {
            heard.add("success " + requestId);
        }

        @Override
        public void onError(String error) {
            heard.add("error " + error);
        }
    };

    @Test
    public void shareReportsSuccess() {
        MainActivity game = GameRun.launchGame();
        // postFacebook starts the share for a result, with the link as an extra; RESULT_OK with an
        // empty intent gives onSuccess with "Success".
        SplayGameSDK.Companion.getInstance().postFacebook("https://game.example/news", game, post);
        ShadowActivity.IntentForResult share = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("https://game.example/news", share.intent.getStringExtra("link"));
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("success Success"), heard);
    }

    @Test
    public void shareCancelAndErrorReachTheListener() {
        MainActivity game = GameRun.launchGame();
        // Two shares run in turn. A cancelled result with no data gives "cancel", and an OK result
        // carrying error_message gives an error naming FacebookException with that message.
        for (Intent answer : new Intent[]{null, new Intent().putExtra("error_message", "offline")}) {
            SplayGameSDK.Companion.getInstance().postFacebook("https://game.example/news", game, post);
            Intent share = shadowOf(game).getNextStartedActivityForResult().intent;
            shadowOf(game).receiveResult(share, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        }
        assertEquals(Arrays.asList("error cancel", "error FacebookException com.facebook.FacebookException: offline"), heard);
    }

    @Test
    public void inviteReportsTheRequestAndItsRecipients() {
        MainActivity game = GameRun.launchGame();
        SplayGameSDK.Companion.getInstance().inviteFacebook(game, new OnInviteFacebookListener() {
            @Override
            public void onSuccess(String requestId, int numberOfPpl) {
                heard.add(requestId + " " + numberOfPpl);
            }

            @Override
            public void onError(String error) {
                heard.add("error " + error);
            }
        });
        // The invite is started asynchronously, so the test idles until an activity for result is
        // queued.
        assertTrue(GameRun.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null));
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // The request id and the number of ids in "to", two here, reach onSuccess as "req-1 2".
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("request", "req-1")
                .putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("1001", "1002"))));
        assertEquals(Arrays.asList("req-1 2"), heard);
    }

    @Test
    public void uploadStoresTheImageForTheLoggedInUser() {
        GameRun.launchGame();
        // The configuration must load before the handle is set and the guest login runs, as in the
        // login tests.
        assertTrue(GameRun.idleUntil(() -> SplayGameSDK.Companion.getInstance().getConfiguration() != null));
        Sdk.setCallback(7);
        Sdk.login();
        Activity login = GameRun.authenScreen();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the screen ignores taps in its first second
        login.findViewById(R.id.btn_guest_login).performClick();
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 1));
        // A call such as "7 LOGIN|token|id|name" split on "|" gives the user id at index 2.
        String userId = GameRun.scriptCalls().get(0).split("\\|")[2];

        // The upload answers with the avatar URL built from that id, and the SDK's avatar link
        // must end with "/id/id.png.200.200.cache".
        SplayGameSDK.Companion.getInstance().uploadImage("aW1hZ2U=", upload());
        assertTrue(GameRun.idleUntil(() -> !heard.isEmpty()));
        assertEquals(Arrays.asList("https://graph.primary.example/avatar/" + userId + ".png"), heard);
        assertTrue(SplayGameSDK.Companion.getInstance().getAvatarLink().endsWith("/" + userId + "/" + userId + ".png.200.200.cache"));
    }

    @Test
    public void uploadWithoutSessionShowsInvalidSession() {
        MainActivity game = GameRun.launchGame();
        // Without a login, uploadImage shows the invalid_session toast, sends nothing to the
        // upload path and calls no listener method.
        int sent = AccountServer.start().count("/accountapiv4/server/upload_image.aspx");
        SplayGameSDK.Companion.getInstance().uploadImage("aW1hZ2U=", upload());
        GameRun.idle();
        assertEquals(game.getString(R.string.invalid_session), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, AccountServer.start().count("/accountapiv4/server/upload_image.aspx"));
        assertEquals(0, heard.size());
    }

    private OnUploadImageListener upload() {
        // Records the image URL on success and "error" on failure in the shared list.
        return new OnUploadImageListener() {
            @Override
            public void onSuccess(String imageUrl) {
                heard.add(imageUrl);
            }

            @Override
            public void onError() {
                heard.add("error");
            }
        };
    }
}
