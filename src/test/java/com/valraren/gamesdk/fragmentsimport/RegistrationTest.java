/*
 * Registration as the game's players reach it: the login screen's register tab (a new account, a
 * taken name with the server's suggestions, a mobile number confirmed by OTP), and the guest's
 * binding screens. Each ends in the LOGIN|token|id|name the game's script receives.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belberio.plugin.Sdk;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The counter is static and grows with every name, so two names made in the same nanoTime tick
     * still differ, even across tests.
     */
    private static int counter;

    @Test
    public void registerThenLogInWithTheNewAccount() {
        Activity a = registerTab();
        CheckBox tos = a.findViewById(R.id.chbox_tos);
        ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class)[0].onClick(tos);
        GameRun.idle();
        // The terms are in Vietnamese by default.
        assertEquals("file:///android_asset/tos_vi.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back returns to the register form, which is filled next.
        a.onBackPressed();
        GameRun.idle();
        String name = newName("reg");
        fill(a, name, "abc123", "abc123");
        click(a, R.id.btn_register);
        // btn_finish exists only on the success screen, so its appearance marks a completed
        // registration.
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_finish) != null));
        assertEquals(name, ((TextView) a.findViewById(R.id.tv_username)).getText().toString());
        click(a, R.id.btn_finish);
        assertTrue(GameRun.idleUntil(() -> lastCall().endsWith("|" + name)));

        Sdk.logout();
        // The result is not asserted; the line only waits for the logout to reach the script.
        GameRun.idleUntil(() -> lastCall().equals("7 LOGOUT"));
        Activity login = openAuthen();
        text(login, R.id.edt_username, name);
        text(login, R.id.edt_password, "abc123");
        click(login, R.id.btn_login);
        // The wait ends on a fresh LOGIN carrying the new account's name, not just any last call.
        assertTrue(GameRun.idleUntil(() -> lastCall().startsWith("7 LOGIN|") && lastCall().endsWith("|" + name)));
    }

    /** Every field of the register form shows its own error at once, and nothing is sent. */
    @Test
    public void registerFormChecksEveryField() {
        Activity a = registerTab();
        int sent = AccountServer.start().count("/accountapiv4/server/register");
        // Name "1234" is all digits, the password equals the name, and the confirm "x" differs;
        // fill also unchecks the terms for "x". Each field therefore has its own error.
        fill(a, "1234", "1234", "x");
        click(a, R.id.btn_register);
        assertEquals(a.getString(R.string.validator_user_name_only_number), ((TextView) a.findViewById(R.id.edt_username)).getError());
        assertEquals(a.getString(R.string.validator_username_different_from_pass), layout(a, R.id.password_float_label).getError());
        assertEquals(a.getString(R.string.validator_confirm_password), layout(a, R.id.password_confirm_float_label).getError());
        assertEquals(a.getString(R.string.checkbox_validator), ((CheckBox) a.findViewById(R.id.chbox_tos)).getError());
        GameRun.idle();
        // Idling first gives any request time to arrive, so an unchanged count proves none was
        // sent.
        assertEquals(sent, AccountServer.start().count("/accountapiv4/server/register"));
    }

    @Test
    public void takenNameOffersSuggestionsThenRegistersOne() {
        String name = newName("dup");
        Activity a = nameTaken(name);
        RadioGroup choices = a.findViewById(R.id.radio_group_username);
        // The server's first suggestion is the name with 1 appended.
        assertEquals(name + "1", ((RadioButton) choices.getChildAt(0)).getText().toString());

        int asked = AccountServer.start().count("/accountapiv4/server/register");
        View field = a.findViewById(R.id.edt_username);
        // A touch released two pixels from the field's right edge asks for new suggestions, which
        // costs one more register request.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 2, 5, 0));
        assertTrue(GameRun.idleUntil(() -> AccountServer.start().count("/accountapiv4/server/register") == asked + 1));
        GameRun.idle();
        // After the refresh, the group holds three suggestions.
        assertEquals(3, choices.getChildCount());

        // Tapping the second suggestion copies name + "2" into the field, and that name is then
        // registered.
        choices.getChildAt(1).performClick();
        assertEquals(name + "2", ((TextView) field).getText().toString());
        click(a, R.id.btn_register);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_finish) != null));
        click(a, R.id.btn_finish);
        assertTrue(GameRun.idleUntil(() -> lastCall().endsWith("|" + name + "2")));
    }

    @Test
    public void duplicateScreenGuestButtonLogsInAsGuest() {
        Activity a = nameTaken(newName("dupg"));
        click(a, R.id.btn_guest_login);
        // The last call must be callback 7's LOGIN with a word token, a numeric id and a guest
        // name.
        assertTrue(GameRun.idleUntil(() -> lastCall().matches("7 LOGIN\\|\\w+\\|\\d+\\|guest\\d+")));
    }

    @Test
    public void mobileRegistrationConfirmedByOtp() {
        Activity a = registerTab();
        click(a, R.id.btn_mobile_register);
        GameRun.idle();
        // "09" plus an eight-digit number; for example, a remainder of 5 gives 0910000005.
        String mobile = "09" + (10000000 + System.nanoTime() % 90000000);
        fill(a, mobile, "abc123", "abc123");
        click(a, R.id.btn_register);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_confirm) != null));
        // Not confirmed yet: logging in answers -49 and opens the confirmation again, which asks
        // for the code anew (-701): the second of two registrations.
        a.onBackPressed();
        GameRun.idle();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        GameRun.idle();
        text(a, R.id.edt_username, mobile);
        text(a, R.id.edt_password, "abc123");
        click(a, R.id.btn_login);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_confirm) != null));
        GameRun.idle();
        assertEquals(2, AccountServer.start().requests("/accountapiv4/server/register_mobile.aspx").stream()
                .filter(p -> mobile.equals(p.get("mobile"))).count());

        click(a, R.id.btn_send_sms);
        // The send-SMS button starts a SENDTO intent to 8030 whose body names the number.
        Intent sms = shadowOf(GameRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:8030", sms.getDataString());
        assertEquals("MID OTP " + mobile, sms.getStringExtra("sms_body"));

        // The code typed digit by digit into the hidden field; five digits are not enough.
        String otp = AccountServer.start().lastOtp(mobile);
        TextView hidden = a.findViewById(R.id.edt_otp_full);
        // Only the first five digits are typed into the hidden field.
        for (char digit : otp.substring(0, 5).toCharArray()) {
            hidden.append(String.valueOf(digit));
        }
        // The fifth digit deleted and typed again on the keyboard: it lands at the end.
        hidden.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // KEYCODE_0 plus the digit gives that digit's key, for example '7' gives KEYCODE_7,
        // because the digit keycodes are consecutive.
        hidden.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + otp.charAt(4) - '0'));
        click(a, R.id.btn_confirm);
        // With five digits the confirmation refuses with a toast and sends nothing.
        assertEquals(a.getString(R.string.must_input_otp), ShadowToast.getTextOfLatestToast());
        // Once the rest of the code is appended, each of the six boxes shows one digit of it.
        hidden.append(otp.substring(5));
        int[] boxes = {R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6};
        for (int i = 0; i < 6; i++) {
            assertEquals(otp.substring(i, i + 1), ((TextView) a.findViewById(boxes[i])).getText().toString());
        }
        click(a, R.id.btn_confirm);
        assertTrue(GameRun.idleUntil(() -> lastCall().endsWith("|" + mobile)));
    }

    /** A number registered but not confirmed (-701): the code is asked for the number sent. */
    @Test
    public void unconfirmedNumberOpensTheCodeForTheNumberSent() {
        String mobile = "09" + (10000000 + System.nanoTime() % 90000000);
        // The number is registered directly but never activated, so it stays unconfirmed.
        GameRun.post("register_mobile.aspx", "mobile", mobile, "password", "abc123");
        Activity a = registerTab();
        click(a, R.id.btn_mobile_register);
        GameRun.idle();
        fill(a, mobile, "abc123", "abc123");
        click(a, R.id.btn_register);
        // The field is changed after the tap, yet the confirmation uses the number that was sent,
        // as the SMS button's text shows.
        text(a, R.id.edt_username, "0900000000");
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_confirm) != null));
        // The button text ends with a space.
        assertEquals("MID OTP " + mobile + " gửi 8030 ", ((TextView) a.findViewById(R.id.btn_send_sms)).getText().toString());
        GameRun.idle();
        assertEquals(2, AccountServer.start().requests("/accountapiv4/server/register_mobile.aspx").stream()
                .filter(p -> mobile.equals(p.get("mobile"))).count());
    }

    @Test
    public void guestBindsANameFromEitherRoute() {
        GameRun.launchGame();
        Sdk.setCallback(7);
        Activity login = openAuthen();
        click(login, R.id.btn_guest_login);
        assertTrue(GameRun.idleUntil(() -> lastCall().contains("|guest")));
        // A guest who pays gets the binding dialog instead of the purchase.
        Sdk.pay(22000, "com.valraren.pack1", "", "", "1", "1", "VND", "order1", "");
        clickDialogOk();
        // OK opens the binding screen, which has the password confirmation field.
        assertNotNull(GameRun.authenScreen().findViewById(R.id.password_confirm_float_label));

        // Logging in again as the guest offers binding too, and this time the binding is
        // completed.
        Sdk.login();
        clickDialogOk();
        Activity a = GameRun.authenScreen();
        String name = newName("bind");
        fill(a, name, "abc123", "abc123");
        click(a, R.id.btn_register);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_finish) != null));
        click(a, R.id.btn_finish);
        assertTrue(GameRun.idleUntil(() -> lastCall().endsWith("|" + name)));
    }

    @Test
    public void guestProfileShowsTheGuestAndOpensBinding() {
        GameRun.launchGame();
        Intent intent = new Intent(GameRun.app(), AuthenActivity.class)
                .putExtra("com.valraren.gamesdk.view.fast.login.profile", true)
                .putExtra("com.valraren.gamesdk.user_id", "100042")
                .putExtra("com.valraren.gamesdk.user_name", "guest100042");
        Activity a = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
        GameRun.idle();
        assertEquals("100042", ((TextView) a.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("guest100042", ((TextView) a.findViewById(R.id.tv_username)).getText().toString());
        click(a, R.id.btn_finish);
        GameRun.idle();
        assertNotNull(a.findViewById(R.id.password_confirm_float_label));
    }

    /** The binding screen turned after a refused try: its next loading shows in the new window. */
    @Test
    public void turnedBindingScreenShowsLoadingInItsNewWindow() {
        GameRun.launchGame();
        // The fragment_name extra opens the guest register screen directly.
        Intent intent = new Intent(GameRun.app(), AuthenActivity.class).putExtra("fragment_name", "frag_guest_register");
        ActivityController<AuthenActivity> turned = Robolectric.buildActivity(AuthenActivity.class, intent).setup();
        fill(turned.get(), newName("turn"), "abc123", "abc123");
        click(turned.get(), R.id.btn_register);
        // The first try ends in an alert dialog.
        assertTrue(GameRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // recreate() replaces the activity with a new instance, as a rotation does, and the second
        // try runs there.
        Activity a = turned.recreate().get();
        fill(a, newName("turn"), "abc123", "abc123");
        click(a, R.id.btn_register);
        // The loading dialog's base context must be the new activity, not the one that was
        // replaced.
        assertEquals(a, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    // ---- driving the screens ----

    private static Activity openAuthen() {
        Sdk.login();
        GameRun.idle();
        return GameRun.authenScreen();
    }

    private static void clickDialogOk() {
        // The wait ends on a dialog that is currently showing.
        assertTrue(GameRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        // Back does not dismiss the dialog: it is still showing, so only OK moves on.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
    }

    private static Activity registerTab() {
        GameRun.launchGame();
        Sdk.setCallback(7);
        Activity a = openAuthen();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        GameRun.idle();
        return a;
    }

    /** Registers the name, goes back and registers it again: the server answers -30. */
    private static Activity nameTaken(String name) {
        Activity a = registerTab();
        fill(a, name, "abc123", "abc123");
        click(a, R.id.btn_register);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.btn_finish) != null));
        a.onBackPressed();
        GameRun.idle();
        fill(a, name, "abc123", "abc123");
        click(a, R.id.btn_register);
        assertTrue(GameRun.idleUntil(() -> a.findViewById(R.id.radio_group_username) != null));
        return a;
    }

    private static void fill(Activity a, String name, String password, String confirm) {
        text(a, R.id.edt_username, name);
        text(a, R.id.edt_password, password);
        layout(a, R.id.password_confirm_float_label).getEditText().setText(confirm);
        ((CheckBox) a.findViewById(R.id.chbox_tos)).setChecked(!confirm.equals("x"));
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static TextInputLayout layout(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** Past the screens' one-second guard against double taps, then a tap. */
    private static void click(View v) {
        // Idling 1.1 seconds clears the guard and also runs any tasks posted meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // performClick returns true only if a click listener ran.
        assertTrue(v.performClick());
    }

    private static String newName(String prefix) {
        // For example, prefix "reg", a remainder of 12345678 and counter 3 give reg123456783.
        return prefix + (System.nanoTime() % 100000000) + ++counter;
    }

    private static String lastCall() {
        List<String> calls = GameRun.scriptCalls();
        // Returning an empty string when no call has arrived lets the wait predicates be evaluated
        // before the first call.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }
}
