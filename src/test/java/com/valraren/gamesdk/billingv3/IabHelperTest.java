/*
 * The billing helper's rules against a Play Store answering as this test tells it (PaidAnswers,
 * the only paid answers in the project, also used by the purchase screen's test): how a buy
 * screen's result becomes an IabResult and a Purchase, and how owned items become the Inventory.
 */
package com.valraren.gamesdk.billingv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.valraren.gamesdk.billingv3import.IabResult;
import com.valraren.gamesdk.billingv3import.Inventory;
import com.valraren.testing.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final PaidAnswers store = new PaidAnswers();
    private IabHelper helper;
    /**
     * The last result, purchase and inventory handed to the helper's listeners; tests reset them
     * to null before each wait.
     */
    private IabResult result;
    private Purchase purchase;
    private Inventory inventory;

    @Before
    public void setUp() throws Exception {
        InAppBillingServiceStandIn.answers = store;
        GameRun.connectBilling();
        // The manifest's ggkey meta-data is reversed before it reaches IabHelper as its key.
        String key = GameRun.app().getPackageManager().getApplicationInfo(GameRun.app().getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("ggkey");
        helper = new IabHelper(GameRun.app(), new StringBuilder(key).reverse().toString());
        // Setup is asynchronous; the test idles until the listener answers, and the result must be
        // a success.
        helper.startSetup(r -> result = r);
        assertTrue(GameRun.idleUntil(() -> result != null) && result.isSuccess());
    }

    @After
    public void tearDown() {
        InAppBillingServiceStandIn.answers = null;
    }

    @Test
    public void buyScreenResults() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String data = purchaseData("com.valraren.pack1", "tok1");
        // Each row holds a result code, the returned intent and the expected response. Cancelled
        // gives -1005 and OK without data gives -1002; a nonzero RESPONSE_CODE such as 7 is passed
        // through. Data without a signature gives -1008, a signature over the data plus a space
        // gives -1003, and a matching signature gives 0.
        Object[][] cases = {
                {Activity.RESULT_CANCELED, null, -1005},
                {Activity.RESULT_OK, null, -1002},
                {Activity.RESULT_OK, answer(7, data, sign(data)), 7},
                {Activity.RESULT_OK, answer(0, data, null), -1008},
                {Activity.RESULT_OK, answer(0, data, sign(data + " ")), -1003},
                {Activity.RESULT_OK, answer(0, data, sign(data)), 0},
        };
        for (Object[] c : cases) {
            purchase = null;
            // Every row starts a new flow with request code 10001, so handling each row's result
            // must also end that flow.
            helper.launchPurchaseFlow(game, "com.valraren.pack1", 10001, (r, p) -> { result = r; purchase = p; }, "");
            // While a flow runs, another async call throws IabAsyncInProgressException, and a
            // result for request code 10002 is not handled.
            assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.queryInventoryAsync((r, inv) -> { }));
            assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, null));
            assertTrue(helper.handleActivityResult(10001, (int) c[0], (Intent) c[1]));
            assertEquals(c[2], result.getResponse());
            // A Purchase is passed only when the result is a success.
            assertEquals(result.isSuccess(), purchase != null);
        }
        // After the loop, purchase comes from the last row, the successful one; its fields are
        // those of the JSON built by purchaseData.
        assertEquals("tok1", purchase.getToken());
        assertEquals("com.valraren.pack1", purchase.getSku());
        assertEquals("GPA.tok1", purchase.getOrderId());
        assertEquals(data, purchase.getOriginalJson());
    }

    @Test
    public void ownedItems() throws Exception {
        String a = purchaseData("com.valraren.pack1", "tokA"), b = purchaseData("com.valraren.pack2", "tokB");
        // The first page names a continuation token, so the helper asks again and gets the second
        // page. Both items end up in the inventory, and an sku not owned gives null.
        store.owned.add(page("more", a, sign(a)));
        store.owned.add(page(null, b, sign(b)));
        assertTrue(query().isSuccess());
        assertEquals("tokA", inventory.getPurchase("com.valraren.pack1").getToken());
        assertEquals("tokB", inventory.getPurchase("com.valraren.pack2").getToken());
        assertNull(inventory.getPurchase("com.valraren.pack3"));

        // One page signed for other data makes the whole query fail with -1003.
        store.owned.add(page(null, a, sign(b)));
        assertEquals(-1003, query().getResponse());

        result = null;
        // The purchase JSON has a productId but no purchaseToken; consuming it answers -1007.
        helper.consumeAsync(new Purchase("{\"productId\":\"com.valraren.pack1\"}"), (p, r) -> result = r);
        assertTrue(GameRun.idleUntil(() -> result != null));
        assertEquals(-1007, result.getResponse());
    }

    private IabResult query() throws Exception {
        result = null;
        // Runs one inventory query: resets result, starts the query and idles until its listener
        // answers.
        helper.queryInventoryAsync((r, inv) -> { result = r; inventory = inv; });
        assertTrue(GameRun.idleUntil(() -> result != null));
        return result;
    }

    private static Intent answer(long code, String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle page(String continuation, String... dataThenSignature) {
        Bundle owned = new Bundle();
        // The first half of the varargs is the data list and the second half the signatures, so
        // calls pass both in equal numbers; page(null) gives two empty lists and no continuation.
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(dataThenSignature).subList(0, dataThenSignature.length / 2)));
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(dataThenSignature).subList(dataThenSignature.length / 2, dataThenSignature.length)));
        owned.putString("INAPP_CONTINUATION_TOKEN", continuation);
        return owned;
    }

    public static String purchaseData(String sku, String token) {
        // Builds minimal purchase JSON; for ("com.valraren.pack1", "tok1") the orderId is
        // "GPA.tok1" and the purchaseToken is "tok1".
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"" + GameRun.app().getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /** Signs purchase data with the stand-in key pair's private half (the manifest holds the public one). */
    public static String sign(String data) throws Exception {
        // Reads the whole base64 resource through the \A delimiter and decodes it to PKCS#8 key
        // bytes. The UTF-8 data is signed with SHA1withRSA, and the signature is returned as
        // base64 without line breaks.
        InputStream in = IabHelperTest.class.getResourceAsStream("/billing-test-key.pk8.b64");
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.decode(new Scanner(in).useDelimiter("\\A").next(), Base64.DEFAULT))));
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /** A Play Store the player has paid: owned items as queued (none when empty), a buy screen, consuming succeeds. */
    public static class PaidAnswers extends IInAppBillingService.Stub {
        final List<Bundle> owned = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Reports billing as supported for every version and type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            // The buy intent is an empty immutable PendingIntent; tests hand the screen's result
            // to handleActivityResult themselves.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(GameRun.app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Hands out queued pages in order and removes each one; once the queue is empty, each
            // call gets an empty page with no continuation.
            return owned.isEmpty() ? page(null) : owned.remove(0);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }
}
