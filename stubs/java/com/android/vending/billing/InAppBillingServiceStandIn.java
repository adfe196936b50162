/*
 * Stands in for the Play Store's in-app billing service (the Play Store is a host: on a device it
 * is another app that the billing helper binds to). It answers as for a user who has paid for
 * nothing: in-app billing is supported, no item is owned, consuming finds nothing to consume, and
 * the buy screen it hands out (BuyScreen) closes as cancelled, so every purchase flow ends without
 * a purchase. It has no paid answer. Only a test may answer otherwise, by setting `answers` to its
 * own IInAppBillingService.Stub before the service is bound (and back to null afterwards).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends Service {
    /** The answers onBind hands out; null means this stand-in's own unpaid answers. */
    public static IInAppBillingService.Stub answers;

    @Override
    public IBinder onBind(Intent intent) {
        return answers != null ? answers : new Unpaid();
    }

    private class Unpaid extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", 0);
            Intent screen = new Intent(InAppBillingServiceStandIn.this, BuyScreen.class);
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8; // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
        }
    }

    /** The buy screen: the user leaves it without buying (BILLING_RESPONSE_RESULT_USER_CANCELED). */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
