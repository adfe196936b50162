/*
 * Forgot password, as a player runs it: Sdk.login() opens the login screen, "Forgot password" opens
 * ForgotPassFragment, and the account is recovered by e-mail or by mobile against the account
 * server's stand-in, where the accounts are first registered.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belberio.plugin.Sdk;
import com.google.android.material.textfield.TextInputLayout;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.models.SplayUserInfo;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPassTest {
    /**
     * The two reset endpoints are counted before and after a tap to prove that nothing was sent.
     */
    private static final String EMAIL = "/accountapiv4/server/forgot_by_email.aspx";
    private static final String MOBILE = "/accountapiv4/server/forgot_by_mobile.aspx";
    /**
     * This field is null until open() runs; forgot() opens the screen on its first call in a test,
     * and later calls reuse it.
     */
    private AuthenActivity screen;

    @Test
    public void emptyNameIsRefusedAndAnUnknownOneToasted() {
        forgot("");
        // An empty name is refused on the device: the name's input layout shows an error.
        assertTrue(((TextInputLayout) screen.findViewById(R.id.username_float_label)).getError() != null);
        // The nanoTime suffix gives a name the server has never registered, and its answer is
        // shown as a toast.
        forgot("nobody" + System.nanoTime());
        assertEquals(screen.getString(R.string.account_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountWithoutMobileOrEmailOpensMissingInfo() {
        // The modulo keeps the name to the prefix plus at most eight digits.
        String name = "plain" + System.nanoTime() % 100000000;
        // The account is registered directly on the server with neither mobile nor e-mail, so the
        // reset has no channel to use.
        assertEquals(0, GameRun.post("register", "username", name, "password", "abc123").optInt("error_code"));
        forgot(name);
        assertTrue(shown() instanceof MissingInfoAccountFragment);
    }

    @Test
    public void byEmailShowsTheServersMessageThenTheLoginScreen() {
        String id = String.valueOf(System.nanoTime());
        // The Google account carries an e-mail; its user name is "gg_" followed by the googleId,
        // as the next line relies on.
        assertEquals(0, GameRun.post("create_info_google", "googleId", id, "googleEmail", "ann@x.example").optInt("error_code"));
        forgot("gg_" + id);
        assertTrue(shown() instanceof ForgotPassS1Fragment);
        // This account has no mobile number, so the mobile choice is hidden and only e-mail
        // remains.
        assertEquals(View.GONE, screen.findViewById(R.id.radio_mobile).getVisibility());
        click(R.id.btn_next);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The server's message, with the e-mail partly masked, is shown exactly as it was sent.
        assertEquals("Instructions to reset your password were sent to a***@x.example",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        assertTrue(screen.isFinishing());
        // getNextStartedActivity returns the intent recorded for the next screen, which must be
        // the login screen again.
        Intent next = shadowOf(GameRun.app()).getNextStartedActivity();
        assertEquals(AuthenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void byMobileSetsANewPasswordThatLogsIn() {
        String mobile = mobileAccount();
        forgot(mobile);
        // "678" matches the number's last digits, as made by mobileAccount, and this moves the
        // flow to the code step.
        type(R.id.edt_last_digit, "678");
        click(R.id.btn_next);
        assertTrue(shown() instanceof ForgotPassS2Fragment);
        // lastOtp reads the code the server issued for this number, as if the player had received
        // it by SMS.
        type(R.id.edt_otp_full, AccountServer.start().lastOtp(mobile));
        click(R.id.btn_next);
        assertTrue(shown() instanceof ForgotPassS3Fragment);
        type(R.id.edt_password, "new456");
        ((TextInputLayout) screen.findViewById(R.id.password_confirm_float_label)).getEditText().setText("new456");
        click(R.id.btn_reset_pw);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.update_password_successfully), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        // The dialog's OK ends the reset; authenScreen returns the login screen opened next, where
        // the new password is tried.
        screen = GameRun.authenScreen();
        type(R.id.edt_username, mobile);
        type(R.id.edt_password, "new456");
        click(R.id.btn_login);
        // The list of script calls serves as the failure message. The wait ends on a LOGIN for
        // callback 7 whose last field is the mobile number.
        assertTrue(GameRun.scriptCalls().toString(), GameRun.idleUntil(() -> GameRun.scriptCalls().stream().anyMatch(c -> c.startsWith("7 LOGIN|") && c.endsWith("|" + mobile))));
        // The old password now gets error code -53 where login previously answered 0.
        assertEquals(-53, GameRun.post("login", "username", mobile, "password", "abc123").optInt("error_code"));
    }

    @Test
    public void wrongLastDigitsOrOtpGiveTheServersMessage() {
        String mobile = mobileAccount();
        forgot(mobile);
        // "000" does not match a number ending in 678, and the server's text is toasted.
        type(R.id.edt_last_digit, "000");
        click(R.id.btn_next);
        assertEquals("The last digits do not match the account's mobile number", ShadowToast.getTextOfLatestToast());
        type(R.id.edt_last_digit, "678");
        click(R.id.btn_next);
        // The issued code plus one, wrapped to six digits, always differs from the real code but
        // keeps its length; for example 999999 becomes 000000.
        type(R.id.edt_otp_full, String.format("%06d", (Integer.parseInt(AccountServer.start().lastOtp(mobile)) + 1) % 1000000));
        click(R.id.btn_next);
        assertEquals("Wrong OTP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a wrong code the flow stays on step 2.
        assertTrue(shown() instanceof ForgotPassS2Fragment);
    }

    @Test
    public void nothingChosenOnS1IsToastedAndSendsNothing() {
        open();
        // The user has both a mobile number and an e-mail, so step 1 offers both choices and the
        // player must pick one.
        SplayUserInfo both = new SplayUserInfo();
        both.userName = "ann";
        both.mobile = "0912***678";
        both.email = "a***@x.example";
        Bundle args = new Bundle();
        args.putParcelable("com.valraren.gamesdk.user", both);
        Fragment s1 = new ForgotPassS1Fragment();
        s1.setArguments(args);
        // commitNow puts step 1 in the container synchronously, before the click below.
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.container, s1).commitNow();
        // Taking the count before the click lets an equal count afterwards prove that no reset
        // request was made.
        int sent = AccountServer.start().count(EMAIL) + AccountServer.start().count(MOBILE);
        click(R.id.btn_next);
        assertEquals(screen.getString(R.string.must_provide_info), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, AccountServer.start().count(EMAIL) + AccountServer.start().count(MOBILE));
    }

    /** Opens the login screen and taps "Forgot password". */
    private void open() {
        GameRun.launchGame();
        Sdk.setCallback(7);
        Sdk.login();
        GameRun.idle();
        screen = GameRun.authenScreen();
        click(R.id.txt_forgot_pass);
    }

    /** Sends the user name on the "Forgot password" screen, opening it first. */
    private void forgot(String name) {
        if (screen == null) {
            open();
        }
        type(R.id.edt_username, name);
        click(R.id.btn_next);
    }

    /** A confirmed mobile account ending in 678 (password abc123); its number is also its user name. */
    private static String mobileAccount() {
        // Dividing nanoTime by 1000, taking it modulo 100000 and padding to five digits gives a
        // ten-digit number ending in 678; for example 1234567890123 gives 67890, so the number is
        // 0967890678.
        String mobile = "09" + String.format("%05d", System.nanoTime() / 1000 % 100000) + "678";
        GameRun.post("register_mobile.aspx", "mobile", mobile, "password", "abc123");
        // Activating with the code just issued confirms the account, so the reset flow treats it
        // as a mobile account.
        GameRun.post("register_mobile_active.aspx", "mobile", mobile, "password", "abc123", "otp", AccountServer.start().lastOtp(mobile));
        return mobile;
    }

    private Fragment shown() {
        // The fragment in the container is the flow's current step.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the view after the screens' one-second guard against double taps, then lets replies in. */
    private void click(int id) {
        // Two seconds clears the guard with margin, and the clock moves forward on every tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        screen.findViewById(id).performClick();
        // Idling lets the server reply and any fragment change finish before the assertions run.
        GameRun.idle();
    }
}
