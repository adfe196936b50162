/*
 * In-app billing (version 3) client used by InApp1PurchaseFragment. startSetup binds to the Play
 * Store's billing service and checks that in-app items are supported; queryInventoryAsync lists the
 * owned items; launchPurchaseFlow starts the service's buy screen for result, and
 * handleActivityResult reads its answer; consumeAsync consumes a purchase. A purchase counts only
 * when its SHA1withRSA signature checks out under the app's base64 public key: otherwise the
 * operation fails with -1003. Queries and consumes run on a background thread; every listener is
 * called on the main thread. One async operation (setup, query, purchase flow, consume) runs at a
 * time: starting a query, purchase or consume during another throws IabAsyncInProgressException. After disposeWhenFinished no listener is
 * called any more, and the service is unbound once the running operation ends.
 */
package com.valraren.gamesdk.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valraren.gamesdk.billingv3import.IabResult;
import com.valraren.gamesdk.billingv3import.Inventory;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Wraps the bound billing service in a callback API built around one mutable slot,
 * mAsyncOperation, which names the running operation. startAsync fills the slot or throws, and
 * endAsync clears it and unbinds once disposeWhenFinished has set mDisposed. Background threads
 * only make the service call and parse the reply; postResult moves the ending and the listener
 * call back to the main looper. The purchase flow ends in two steps. launchPurchaseFlow stores the
 * request code and listener, and handleActivityResult, given the activity result, matches and
 * clears them.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String SETUP = "setup";

    private final Context mContext;
    private final String mPublicKey;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * Name of the running operation, or null when none is running; it also appears in the
     * in-progress exception message.
     */
    private String mAsyncOperation;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is asked for while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup fills the slot directly rather than through startAsync, so it never throws. A
        // query, purchase or consume started before the connection arrives throws instead.
        mAsyncOperation = SETUP;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Comparing by reference with the SETUP constant ends the slot only while setup
                // still holds it. endAsync here also unbinds if disposal was requested before the
                // connection came.
                if (mAsyncOperation == SETUP) endAsync();
                // Once disposed, the listener is not called and no service object is kept.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(3, "Billing service unavailable.");
                } else {
                    try {
                        // A response of 0 means in-app items are supported; any other code reaches
                        // the listener unchanged as the result's response.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == 0 ? "Setup successful." : "In-app billing not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(-1001, "Remote exception while setting up in-app billing.");
                    }
                }
                logDebug("Setup: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped and the connection stays registered. A later
                // onServiceConnected call runs the whole setup body again, listener included.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come. The slot is therefore
        // ended here and the listener is called synchronously with response 3.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            endAsync();
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // This throws before the thread starts, so a rejected query leaves the running operation
        // untouched.
        startAsync("refresh inventory");
        new Thread(() -> {
            // The Inventory is filled on the background thread and reaches the listener only
            // through postResult, after the thread is done with it.
            final Inventory inv = new Inventory();
            final IabResult result = queryPurchases(inv);
            postResult(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    private IabResult queryPurchases(Inventory inv) {
        String continueToken = null;
        try {
            // Pages are fetched until the service returns no continuation token. Each page's token
            // is passed to the next getPurchases call, starting from null.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                // A null Bundle counts as a bad response (-1002). A Bundle without RESPONSE_CODE
                // counts as 0 through responseCode.
                int response = owned == null ? -1002 : responseCode(owned.get(RESPONSE_CODE));
                if (response != 0) return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The lists are parallel: signature i signs data entry i. Unequal lengths are
                // therefore rejected before any indexing.
                if (data == null || signatures == null || signatures.size() != data.size())
                    return new IabResult(-1002, "Bad response: owned item lists missing.");
                for (int i = 0; i < data.size(); i++) {
                    // One bad signature fails the whole query with -1003, even though purchases
                    // from earlier entries or pages are already in inv.
                    if (!verifyPurchase(data.get(i), signatures.get(i)))
                        return new IabResult(-1003, "Purchase signature verification failed.");
                    // Purchase parsing can throw JSONException, which is caught below and reported
                    // as -1002.
                    inv.addPurchase(new Purchase(data.get(i)));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(-1002, "Bad response: purchase data is not JSON.");
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The slot is taken before getBuyIntent, so a second launch while the buy screen is open
        // throws until handleActivityResult frees the slot.
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy == null ? -1002 : responseCode(buy.get(RESPONSE_CODE));
            if (response == 0) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // The request code and listener are stored before the screen starts, because
                // handleActivityResult matches on them and the result only arrives after this
                // method returns.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                // The empty Intent and the zero flags add no fill-in values to the PendingIntent
                // the service supplied.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(-1004, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(-1001, "Remote exception while starting purchase flow.");
        }
        // On every failure path the listener is cleared, so a later activity result with the same
        // code is not taken for this purchase. The slot is then freed and the listener is called
        // synchronously on the caller's thread.
        mPurchaseListener = null;
        endAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Completes launchPurchaseFlow; returns false for results that belong to something else. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result matches only while a purchase flow is waiting with the same request code.
        // Returning false leaves the result for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The slot is freed before the result is examined, so the listener may start the next
        // operation, for example consumeAsync on the purchase it receives.
        endAsync();
        IabResult result;
        Purchase purchase = null;
        // Cancel is checked before the null-data check, so RESULT_CANCELED with null data reports
        // -1005, not -1002.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (data == null) {
            result = new IabResult(-1002, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(-1006, "Unknown purchase response.");
        } else {
            // The response code comes from the extras, and a missing one counts as 0. The outcome
            // then rests on the data and signature checks.
            int response = responseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != 0) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(-1008, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(-1003, "Purchase signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(0, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(-1002, "Bad response: purchase data is not JSON.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        // When disposal was requested the listener is skipped; endAsync above has already unbound
        // the service.
        if (!mDisposed) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        new Thread(() -> {
            IabResult consumed;
            try {
                // An empty token gives -1007 without calling the service. The remote call itself
                // runs on this background thread.
                int response = TextUtils.isEmpty(purchase.getToken()) ? -1007
                        : mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                consumed = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
            } catch (RemoteException e) {
                consumed = new IabResult(-1001, "Remote exception while consuming " + purchase.getSku());
            }
            final IabResult result = consumed;
            postResult(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    public void disposeWhenFinished() {
        mDisposed = true;
        // If an operation is running, unbinding waits for its endAsync; otherwise it happens now.
        if (mAsyncOperation == null) dispose();
    }

    private void dispose() {
        // mConnection is null when binding failed or dispose already ran, so unbindService runs at
        // most once per successful bind.
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
        mAsyncOperation = operation;
    }

    private void endAsync() {
        mAsyncOperation = null;
        // Because disposal is checked here, every path that ends an operation also carries out a
        // pending disposeWhenFinished.
        if (mDisposed) dispose();
    }

    /** Ends the running operation on the main thread and calls its listener there. */
    private void postResult(final Runnable callback) {
        mMainHandler.post(() -> {
            // endAsync runs before the callback, so the listener sees no operation running and may
            // start another.
            endAsync();
            if (!mDisposed) callback.run();
        });
    }

    /** The service sends its response code as an int or a long; a missing one means OK. */
    private static int responseCode(Object code) {
        // Number covers both Integer and Long, so 7 and 7L both give 7.
        return code == null ? 0 : ((Number) code).intValue();
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // A fresh Signature and key are built on each call, so checks from the query thread
            // and the main thread share no state.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The check runs over the UTF-8 bytes of the JSON exactly as received, so the data
            // must not be re-serialized before it is verified. Bad Base64 throws
            // IllegalArgumentException, which is caught below.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
