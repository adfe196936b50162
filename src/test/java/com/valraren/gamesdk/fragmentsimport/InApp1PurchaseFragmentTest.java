/*
 * The game's in-app purchase (Sdk.pay) as a player meets it: a signed-in account, the purchase
 * screen, the product list from the account server, the Play Store's billing stand-in (unpaid, or
 * paid by this test's own answers) and the com.splay.purchase.finished broadcast; a guest gets
 * the binding dialog instead.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.belberio.plugin.Sdk;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.billingv3.IabHelperTest;
import com.valraren.gamesdk.models.SplayTransResult;
import com.valraren.gamesdk.utils.Utils;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;


import stubs.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class InApp1PurchaseFragmentTest {
    private static final String PACK = "com.valraren.pack1"; // offered by the stand-in server
    /**
     * This holds the last purchase-finished broadcast. It stays null until the SDK reports the end
     * of a purchase, and the tests poll for that.
     */
    private Intent finished;

    @After
    public void tearDown() {
        // answers is static, so resetting it stops a paid setup from carrying into the next test,
        // which expects the default unpaid behaviour.
        InAppBillingServiceStandIn.answers = null;
    }

    @Test
    public void unpaidPurchaseEndsWithTheError() {
        AuthenActivity screen = payAsNewAccount(PACK);
        ShadowActivity.IntentSenderRequest req = buyFlow(screen);
        // This unwraps the PendingIntent behind the sender to get the intent the billing service
        // built.
        Intent buyIntent = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
        // BuyScreen runs with that intent, and its result, unpaid by default, is handed back as
        // the buy flow's result.
        Activity buy = Robolectric.buildActivity(InAppBillingServiceStandIn.BuyScreen.class, buyIntent).setup().get();
        shadowOf(screen).callOnActivityResult(req.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());

        assertTrue(GameRun.idleUntil(() -> finished != null));
        // The unpaid result ends the purchase with the error extra "user_cancel", a toast and a
        // finished screen.
        assertEquals("user_cancel", finished.getStringExtra("com.valraren.gamesdk.transaction.error"));
        assertEquals(screen.getString(R.string.recharge_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidPurchaseEndsWithTheServersTransaction() throws Exception {
        // This must be set before the purchase starts, so billing answers as paid from the first
        // call.
        InAppBillingServiceStandIn.answers = new IabHelperTest.PaidAnswers();
        AuthenActivity screen = payAsNewAccount(PACK);
        ShadowActivity.IntentSenderRequest req = buyFlow(screen);
        // The purchase data for PACK carries token tok1 and is signed below, so the SDK's
        // signature check accepts it.
        String data = IabHelperTest.purchaseData(PACK, "tok1");
        // The buy flow's own request code is answered with RESPONSE_CODE 0 and the signed purchase
        // data.
        shadowOf(screen).callOnActivityResult(req.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", IabHelperTest.sign(data)));

        String congrats = screen.getString(R.string.ggplay_payment_success);
        // The wait ends when the latest dialog shows the success text; contentEquals compares the
        // CharSequence message with the string.
        assertTrue(GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && congrats.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming the success dialog lets the flow end, and the test then waits for the
        // broadcast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameRun.idleUntil(() -> finished != null));
        assertEquals("success", finished.getStringExtra("com.valraren.gamesdk.transaction.error"));
        SplayTransResult result = finished.getParcelableExtra("com.valraren.gamesdk.transaction.result");
        assertEquals(22000, result.amount);
        assertEquals("VND", result.currency);
        assertTrue(result.vtcTransactionId > 0);
        // The server logs each call's parameters; the last entry belongs to this purchase.
        List<Map<String, String>> logged = AccountServer.start().requests("/billingapiv4/server/from_inapp.aspx");
        Map<String, String> sent = logged.get(logged.size() - 1);
        // verification_info joins the package name, product and purchase token with |.
        assertEquals(screen.getPackageName() + "|" + PACK + "|tok1", sent.get("verification_info"));
        // partner_info carries the order id that was passed to Sdk.pay.
        assertEquals("order-7", sent.get("partner_info"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownProductClosesTheScreen() {
        // An unknown product ends the flow before billing is reached.
        AuthenActivity screen = payAsNewAccount("com.valraren.unknown");
        assertTrue(GameRun.idleUntil(() -> finished != null));
        assertEquals("wrong_config_or_invalid_item", finished.getStringExtra("com.valraren.gamesdk.transaction.error"));
        assertTrue(screen.isFinishing());
        // No intent sender was ever started, so the Play Store buy flow never opened.
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }

    @Test
    public void guestIsAskedToBindTheAccount() {
        // fast_login creates a guest account for this device.
        launchAndSignIn("fast_login.aspx");
        Sdk.pay(22000, PACK, "Pack", "", "1", "1", "VND", "order-7", "");
        GameRun.idle();
        // OK on the dialog leads to the binding screen instead of a purchase.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        AuthenActivity bind = Robolectric.buildActivity(AuthenActivity.class, nextStarted(AuthenActivity.class)).setup().get();
        assertTrue(bind.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterGuestAccountFragment);
    }

    // ---- helpers ----

    /** A normal account signs in (check_device finds it) and the game pays for a product. */
    private AuthenActivity payAsNewAccount(String product) {
        // The nanoTime suffix makes the account name new on each run.
        launchAndSignIn("register", "username", "buyer" + System.nanoTime(), "password", "secret1");
        Sdk.pay(22000, product, "Pack", "", "1", "1", "VND", "order-7", "");
        GameRun.idle();
        // Sdk.pay only records the start of AuthenActivity, so the screen is built here from that
        // recorded intent.
        return Robolectric.buildActivity(AuthenActivity.class, nextStarted(AuthenActivity.class)).setup().get();
    }

    /** Launches the game, makes an account for this device on the server and logs in through Sdk.login. */
    private void launchAndSignIn(String api, String... form) {
        GameRun.launchGame();
        Context app = GameRun.app();
        // The receiver is registered for local broadcasts before any purchase, so the end of the
        // flow cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished = intent;
            }
        }, new IntentFilter("com.splay.purchase.finished"));
        // The form is copied with two extra slots for the device_id pair, so four entries become
        // six. check_device can then find this account when Sdk.login runs.
        String[] signIn = Arrays.copyOf(form, form.length + 2);
        signIn[form.length] = "device_id";
        signIn[form.length + 1] = Utils.INSTANCE.getDeviceId(app);
        // The default of -1 makes a reply without error_code fail the assertion.
        assertEquals(0, GameRun.post(api, signIn).optInt("error_code", -1));
        Sdk.login();
        // A guest login first shows a reminder dialog, and its guest button continues as a guest.
        if (api.contains("fast_login")) { // the guest reminder: play on as a guest
            assertTrue(GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_guest_login).performClick();
        }
        // The wait ends once the script has received a LOGIN, so Sdk.pay runs for a signed-in
        // account.
        assertTrue(GameRun.idleUntil(() -> GameRun.scriptCalls().stream().anyMatch(c -> c.contains("LOGIN|"))));
    }

    private ShadowActivity.IntentSenderRequest buyFlow(AuthenActivity screen) {
        // Billing can take several looper turns to launch the buy flow.
        assertTrue(GameRun.idleUntil(() -> shadowOf(screen).getLastIntentSenderRequest() != null));
        return shadowOf(screen).getLastIntentSenderRequest();
    }

    /**
     * This walks the started intents in order and returns the first one of the type. Intents it
     * skips are consumed, and if none matches an AssertionError is thrown.
     */
    private static Intent nextStarted(Class<?> type) {
        for (Intent i; (i = shadowOf(GameRun.app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }
}
