/*
 * The SDK's start-up: the configuration comes from the account server (after the host probe) and is
 * cached encrypted in config.sdk; when no host answers, the cached configuration is used, else a
 * default one. The login screen offers the login methods of the cached configuration.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belberio.fbhx2.MainActivity;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.helper.SplayNetworkHelper;
import com.valraren.gamesdk.utils.Utils;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void configComesFromTheServerAndIsCachedEncrypted() throws Exception {
        MainActivity game = startGame();
        // Before the configuration is read, the server has logged at least one request on its root
        // path.
        assertTrue(AccountServer.start().count("/") > 0);
        SplayConfig config = SplayGameSDK.Companion.getInstance().getConfiguration();
        // assertEquals on lists compares element by element, so the login methods must also keep
        // the server's order.
        assertEquals(Arrays.asList("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), config.getLoginMethods());
        assertEquals("VND", config.getPaymentMethods().get(0).paymentOptions.get(0).currency);
        // This is the second amount of the first option of the first payment method. A delta of 0
        // demands exactly 45000.0.
        assertEquals(45000.0, config.getPaymentMethods().get(0).paymentOptions.get(0).amounts.get(1).amount, 0);
        String sealed = new String(Files.readAllBytes(new File(game.getFilesDir(), "config.sdk").toPath()));
        // The raw file must not contain a plain method name, while Utils.decrypt of the same file
        // does, so the cache holds the configuration only in encrypted form.
        assertFalse(sealed.contains("LOGIN_FAST"));
        assertTrue(Utils.INSTANCE.decrypt("config.sdk", game).contains("\"LOGIN_FAST\""));
    }

    @Test
    public void withoutAnAnswerTheCachedElseTheDefaultConfigIsUsed() throws Exception {
        MainActivity game = startGame();
        SplayGameSDK sdk = SplayGameSDK.Companion.getInstance();
        // No host answers the probe (here: no network): the config request reports an error.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AtomicReference<VolleyError> error = new AtomicReference<>();
        // The success listener fails the test outright. The error listener keeps the error so it
        // can be replayed twice below.
        SplayNetworkHelper.Companion.getInstance().getRemoteConfiguration(response -> fail(), error::set);
        assertTrue(GameRun.idleUntil(() -> error.get() != null));

        // onGetConfigError is private and returns the listener the SDK uses for a failed
        // configuration request. Reflection lets the test replay the same error against two cache
        // states.
        Method onError = SplayGameSDK.class.getDeclaredMethod("onGetConfigError");
        onError.setAccessible(true);
        // An encrypted cache holding only LOGIN_FB is written before the replay, so a fallback
        // that reads the cache must yield exactly that list.
        Utils.INSTANCE.encrypt("{\"data\":{\"loginMethods\":[\"LOGIN_FB\"]}}", "config.sdk", game);
        ((Response.ErrorListener) onError.invoke(sdk)).onErrorResponse(error.get());
        assertEquals(Collections.singletonList("LOGIN_FB"), sdk.getConfiguration().getLoginMethods());
        // The configured methods go to the login screen under the extra it reads. With only
        // LOGIN_FB, the Facebook button stays visible and the guest and Google buttons are gone.
        Intent intent = new Intent(game, AuthenActivity.class).putExtra("com.valraren.gamesdk.login.methods", sdk.getConfiguration().getLoginMethods());
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_fb).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_guest_login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_gg).getVisibility());

        // delete() returns true only if the file existed, which proves the previous replay had a
        // cache to read.
        assertTrue(new File(game.getFilesDir(), "config.sdk").delete());
        ((Response.ErrorListener) onError.invoke(sdk)).onErrorResponse(error.get());
        // With no cache left, the default configuration is used, and its only login method is
        // LOGIN_SCOIN.
        assertEquals(Collections.singletonList("LOGIN_SCOIN"), sdk.getConfiguration().getLoginMethods());
    }

    @Test
    public void paymentOptionWithoutAmountsParses() throws Exception {
        // The option has a currency but no amounts key, and parsing must still succeed.
        SplayConfig config = SplayConfig.Companion.parseConfiguration(new JSONObject(
                "{\"paymentMethods\":[{\"method\":\"card\",\"options\":[{\"currency\":\"USD\"}]}]}"));
        assertEquals("USD", config.getPaymentMethods().get(0).paymentOptions.get(0).currency);
        // The missing amounts become an empty list rather than null, so callers can iterate
        // without a null check.
        assertEquals(0, config.getPaymentMethods().get(0).paymentOptions.get(0).amounts.size());
    }

    private static MainActivity startGame() {
        MainActivity game = GameRun.launchGame();
        // The SDK's init fills the configuration asynchronously, either fetched or from a
        // fallback, so every test waits here until it is non-null.
        assertTrue(GameRun.idleUntil(() -> SplayGameSDK.Companion.getInstance().getConfiguration() != null));
        return game;
    }
}
