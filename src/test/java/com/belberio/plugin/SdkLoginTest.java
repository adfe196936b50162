/*
 * The game's log-in and log-out through Sdk, as its scripts play them: the login screen against
 * the account server's stand-in, the device check of a later login, and what the script side
 * receives (LOGIN|token|id|name, LOGOUT).
 */
package com.belberio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belberio.fbhx2.MainActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.fragments.AuthenFragment;
import com.valraren.gamesdk.fragmentsimport.ConfirmMobileFragment;
import com.valraren.gamesdk.helper.SplayPrefHelper;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {
    /**
     * Callback handle given to Sdk.setCallback in startGame; every script call expected here
     * starts with it and a space, as in "7 LOGIN|token|id|name" or "7 LOGOUT".
     */
    private static final int HANDLE = 7;

    @Test
    public void registeredAccountLogsIn() throws Exception {
        String name = post("register", "ann");
        startGame();
        AuthenActivity screen = logIn(name, "secret1");
        assertTrue(screen.isFinishing());
        SplayPrefHelper prefs = prefs();
        // Token and id are read back from the stored prefs, so this checks that the script got the
        // same session the SDK saved, and nothing more.
        assertEquals(Collections.singletonList(HANDLE + " LOGIN|" + prefs.getAccessToken() + "|" + prefs.getUserId() + "|" + name),
                GameRun.scriptCalls());
        // The next login: the device check lets the stored account in at once, no screen.
        int purchaseChecks = AccountServer.start().count("/ads/v1/lpm");
        // A second login with a stored session opens no screen, which is checked by
        // getNextStartedActivity returning null below. The token is matched only as word
        // characters, not compared with the first one.
        Sdk.login();
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 2));
        assertTrue(GameRun.scriptCalls().get(1).matches(HANDLE + " LOGIN\\|\\w+\\|" + prefs.getUserId() + "\\|" + name));
        assertNull(shadowOf(GameRun.app()).getNextStartedActivity());
        assertTrue(GameRun.idleUntil(() -> AccountServer.start().count("/ads/v1/lpm") > purchaseChecks));
    }

    @Test
    public void loginScreenRefusals() throws Exception {
        // Three accounts are set up: one to try with a wrong password, one locked on the server,
        // and one registered by mobile number and not yet confirmed.
        String name = post("register", "bob");
        String locked = post("register", "cid");
        AccountServer.start().lock(locked);
        String mobile = post("register_mobile.aspx", "09");
        startGame();
        Sdk.login();
        AuthenActivity screen = GameRun.authenScreen();
        // Login requests are counted before tapping with both fields empty. The equal count after
        // idling shows that the two field errors stopped any request from being sent.
        int logins = AccountServer.start().count("/accountapiv4/server/login");
        click(screen, R.id.btn_login);
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.username_float_label)).getError());
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.password_float_label)).getError());
        GameRun.idle();
        assertEquals(logins, AccountServer.start().count("/accountapiv4/server/login"));

        // Each refusal shows differently: a wrong password gives an alert dialog, a locked account
        // gives the dialog's lbl_content text, and the unconfirmed mobile account gives
        // ConfirmMobileFragment in the screen's container.
        type(screen, name, "wrong");
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(screen, locked, "secret1");
        assertEquals("This account is locked", text(R.id.lbl_content));
        type(screen, mobile, "secret1");
        assertTrue(GameRun.idleUntil(() ->
                screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfirmMobileFragment));
        // None of the three refusals reaches the script side.
        assertEquals(Collections.emptyList(), GameRun.scriptCalls());
    }

    @Test
    public void guestLogsIn() {
        startGame();
        Sdk.login();
        click(GameRun.authenScreen(), R.id.btn_guest_login);
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 1));
        // A guest login's id is matched as digits and its user name as "guest" followed by digits.
        assertTrue(GameRun.scriptCalls().get(0).matches(HANDLE + " LOGIN\\|\\w+\\|\\d+\\|guest\\d+"));
        // Later logins of a guest device: a reminder dialog, whose both buttons log in.
        for (int button : new int[]{R.id.btn_guest_login, R.id.btn_ok}) {
            // The loop runs once for btn_guest_login and once for btn_ok. Each run opens the
            // reminder with Sdk.login, checks that back keeps it open, taps the button and waits
            // for exactly one more LOGIN call.
            int calls = GameRun.scriptCalls().size();
            Sdk.login();
            assertTrue(GameRun.idleUntil(() -> dialogShowing(button)));
            assertStaysOnBack();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == calls + 1));
        }
    }

    @Test
    public void lockedDeviceShowsTheLockedDialog() throws Exception {
        String name = post("register", "dan");
        startGame();
        logIn(name, "secret1");
        // The account is locked only after its session is stored. The next login's device check
        // then shows the locked dialog instead of logging in, so the script keeps its single first
        // LOGIN and the stored user id becomes empty.
        AccountServer.start().lock(name);
        Sdk.login();
        assertTrue(GameRun.idleUntil(() -> dialogShowing(R.id.lbl_content)));
        assertEquals("This account is locked", text(R.id.lbl_content));
        assertStaysOnBack();
        assertEquals(1, GameRun.scriptCalls().size());
        assertEquals("", prefs().getUserId());
    }

    @Test
    public void logout() throws Exception {
        String name = post("register", "eve");
        startGame();
        // The first logout comes with no session. It still reports LOGOUT to the script, but the
        // equal count shows nothing was sent to the server's logout path.
        int logouts = AccountServer.start().count("/accountapiv4/server/logout");
        Sdk.logout();
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 1));
        assertEquals(logouts, AccountServer.start().count("/accountapiv4/server/logout"));
        logIn(name, "secret1");
        String id = prefs().getUserId();
        Sdk.logout();
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 3));
        // Script calls are LOGOUT, LOGIN, LOGOUT in that order, which is why indexes 0 and 2 are
        // checked.
        assertEquals(HANDLE + " LOGOUT", GameRun.scriptCalls().get(0));
        assertEquals(HANDLE + " LOGOUT", GameRun.scriptCalls().get(2));
        List<Map<String, String>> sent = AccountServer.start().requests("/accountapiv4/server/logout");
        // The latest logout request carries the user id stored at login, and the prefs' id is
        // cleared to empty afterwards.
        assertEquals(id, sent.get(sent.size() - 1).get("user_id"));
        assertEquals("", prefs().getUserId());
    }

    @Test
    public void closingTheLoginScreenIsACancel() {
        MainActivity game = startGame();
        // Counts cancel broadcasts on the game's LocalBroadcastManager; each of the two ways of
        // leaving the screen must add exactly one.
        AtomicInteger cancels = new AtomicInteger();
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.incrementAndGet();
            }
        }, new IntentFilter("com.splay.login.cancel"));
        Sdk.login();
        AuthenActivity screen = GameRun.authenScreen();
        // The close button both finishes the screen and sends the first cancel.
        click(screen, R.id.btn_close);
        assertTrue(GameRun.idleUntil(() -> cancels.get() == 1));
        assertTrue(screen.isFinishing());
        // Closed by the system (back) without a result: the game's onActivityResult reports it.
        Sdk.login();
        assertTrue(GameRun.idleUntil(() -> shadowOf(GameRun.app()).peekNextStartedActivity() != null));
        // Feeds the game RESULT_CANCELED with no data for the started login screen; the second
        // cancel has to come from this path.
        shadowOf(game).receiveResult(shadowOf(GameRun.app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(GameRun.idleUntil(() -> cancels.get() == 2));
        // Neither cancel produced a script call.
        assertEquals(Collections.emptyList(), GameRun.scriptCalls());
    }

    @Test
    public void loginScreenOpensInTheGamesTaskForItsResult() throws Exception {
        String name = post("register", "fay");
        startGame();
        // Three paths to the login screen follow, each checked by assertLoginScreenInTheGamesTask:
        // a first login without a session, sdk.logout(true) after a login, and the device check's
        // error listener.
        Sdk.login(); // no stored session: the device check answers an error code
        assertLoginScreenInTheGamesTask();
        logIn(name, "secret1");
        SplayGameSDK sdk = SplayGameSDK.Companion.getInstance();
        sdk.logout(true);
        assertLoginScreenInTheGamesTask();
        // checkDeviceErrorListener is looked up by reflection and made accessible, so the listener
        // it returns can be fed a VolleyError directly as a failed device check.
        Method checkFailed = SplayGameSDK.class.getDeclaredMethod("checkDeviceErrorListener");
        checkFailed.setAccessible(true);
        ((Response.ErrorListener) checkFailed.invoke(sdk)).onErrorResponse(new VolleyError());
        assertLoginScreenInTheGamesTask();
    }

    @Test
    public void loginBeforeTheConfigAnswersWaitsForIt() {
        MainActivity game = startGame();
        AtomicInteger errors = new AtomicInteger();
        // Counts login error broadcasts; none may arrive while the login waits for the
        // configuration.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.incrementAndGet();
            }
        }, new IntentFilter("com.splay.login.error"));
        // Clearing the configuration makes Sdk.login run with none loaded. The test waits until it
        // is non-null again, moves the clock three seconds, and expects the login button to be
        // shown.
        SplayGameSDK.Companion.getInstance().setConfiguration(null);
        Sdk.login();
        assertTrue(GameRun.idleUntil(() -> SplayGameSDK.Companion.getInstance().getConfiguration() != null));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(GameRun.authenScreen().findViewById(R.id.btn_login).isShown());
        assertEquals(0, errors.get());
    }

    @Test
    public void screenWithoutExtrasShowsTheLoginScreen() {
        startGame();
        // Builds AuthenActivity from a bare intent with no extras; its container must still hold
        // AuthenFragment.
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, new Intent(GameRun.app(), AuthenActivity.class)).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AuthenFragment);
    }

    @Test
    public void googleAndFacebookLogIn() {
        startGame();
        Sdk.login();
        AuthenActivity screen = GameRun.authenScreen();
        click(screen, R.id.btn_gg);
        // The Google button starts an activity for its result. Answering RESULT_OK with an empty
        // intent completes the login, whose name is matched as "gg_" plus digits.
        shadowOf(screen).receiveResult(shadowOf(GameRun.app()).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 1));
        assertTrue(GameRun.scriptCalls().get(0).matches(HANDLE + " LOGIN\\|\\w+\\|\\d+\\|gg_\\d+"));
        // A logout comes between the two logins as the second script call. The Facebook button
        // then completes with no activity result fed in, and the third call's name is "fb_" plus
        // digits.
        Sdk.logout();
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 2));
        Sdk.login();
        click(GameRun.authenScreen(), R.id.btn_fb);
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == 3));
        assertTrue(GameRun.scriptCalls().get(2).matches(HANDLE + " LOGIN\\|\\w+\\|\\d+\\|fb_\\d+"));
    }

    private static MainActivity startGame() {
        MainActivity game = GameRun.launchGame();
        // The handle is set only after the configuration is loaded, so each script call a test
        // sees carries HANDLE.
        assertTrue(GameRun.idleUntil(() -> SplayGameSDK.Companion.getInstance().getConfiguration() != null));
        Sdk.setCallback(HANDLE);
        return game;
    }

    /** The login screen started next, in the game's own task (a new task answers its result at once, cancelled). */
    private static void assertLoginScreenInTheGamesTask() {
        // Waits until a started activity is queued, then takes it off the queue; it must name
        // AuthenActivity and must lack FLAG_ACTIVITY_NEW_TASK.
        assertTrue(GameRun.idleUntil(() -> shadowOf(GameRun.app()).peekNextStartedActivity() != null));
        Intent screen = shadowOf(GameRun.app()).getNextStartedActivity();
        assertEquals(AuthenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(0, screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static SplayPrefHelper prefs() {
        // Prefs of the test application, where the SDK keeps the access token and user id read by
        // these tests.
        return SplayPrefHelper.Companion.getInstance(GameRun.app());
    }

    /** Sdk.login() on a device without a session, then the user's name and password. */
    private static AuthenActivity logIn(String name, String password) {
        // Script calls are counted first, so the wait below ends after exactly one new call even
        // when earlier logins in the same test already added some.
        int calls = GameRun.scriptCalls().size();
        Sdk.login();
        AuthenActivity screen = GameRun.authenScreen();
        type(screen, name, password);
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().size() == calls + 1));
        return screen;
    }

    /** Types name and password, taps the login button and waits for the server's reply. */
    private static void type(AuthenActivity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.edt_username)).setText(name);
        ((EditText) screen.findViewById(R.id.edt_password)).setText(password);
        click(screen, R.id.btn_login);
        // The reply is recognised by the latest dialog no longer being a showing ProgressDialog.
        // Any other latest dialog, such as an error alert, also ends the wait.
        assertTrue(GameRun.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing())));
    }

    /** A user's tap: the screens ignore a second tap within a second (the clock starts near 0 here). */
    private static void click(Activity screen, int id) {
        // A full second is added before every tap, so consecutive taps in one test are each taken
        // as new.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
    }

    private static boolean dialogShowing(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog exists, is showing and holds the given view; the view
        // id is used to tell which dialog is up.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
    }

    /** The user presses back: the dialog waits for one of its buttons. */
    private static void assertStaysOnBack() {
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(int viewId) {
        // Reads the text of a view in the latest dialog; the cast assumes that view is a TextView.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    /**
     * Registers an account on the stand-in server, as another device would have: "register" (user
     * name) or "register_mobile.aspx" (a mobile number, not yet confirmed). Password "secret1".
     */
    private static String post(String path, String prefix) {
        // The prefix gets nanoTime modulo 100000000, up to eight digits, for example
        // "ann12345678", so repeated runs are unlikely to register the same name twice.
        String name = prefix + System.nanoTime() % 100000000;
        // The path picks the field: "username" for "register" and "mobile" for any other path.
        GameRun.post(path, path.equals("register") ? "username" : "mobile", name, "password", "secret1");
        return name;
    }
}
