/*
 * The app's copy of the Play Store's in-app billing (version 3) service contract, written by hand
 * as the aidl tool would generate it, with only the calls IabHelper makes. Transaction codes follow
 * the service's declaration order (isBillingSupported 1, getBuyIntent 3, getPurchases 4,
 * consumePurchase 5). asInterface hands back the service object itself when it lives in this
 * process, and a Proxy that marshals the calls when it does not.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder glue for four billing calls. Stub.onTransact unpacks an incoming Parcel into a call on
 * the local implementation and writes the result back. Proxy packs the same arguments for a remote
 * binder and reads the reply. Both sides share one wire layout: the interface token, apiVersion,
 * packageName, then the remaining strings in parameter order. A reply holds the exception header,
 * then either a bare int or a presence flag followed by a Bundle. Any change to the argument order
 * or to the codes must be made on both sides at once.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * FIRST_CALL_TRANSACTION is 1, so these codes come out as 1, 3, 4 and 5. No code 2 is
         * handled here, so a binder sending it falls through to Binder's default handling in
         * onTransact.
         */
        static final int IS_BILLING_SUPPORTED = FIRST_CALL_TRANSACTION;
        static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
        static final int GET_PURCHASES = FIRST_CALL_TRANSACTION + 3;
        static final int CONSUME_PURCHASE = FIRST_CALL_TRANSACTION + 4;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IInAppBillingService asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy, so callers must check the result.
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns the object that the Stub constructor registered with
            // attachInterface, so an in-process service is called directly without parceling.
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unknown codes, including Binder's own such as INTERFACE_TRANSACTION, go to the
            // superclass before enforceInterface runs.
            if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT && code != GET_PURCHASES
                    && code != CONSUME_PURCHASE)
                return super.onTransact(code, data, reply, flags);
            // enforceInterface checks the token that Proxy.call wrote with writeInterfaceToken.
            // The reads below must follow the write order exactly.
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            // The third argument is always a string: the item type, purchaseToken or sku,
            // depending on the code.
            String arg = data.readString();
            Object result;
            if (code == IS_BILLING_SUPPORTED) result = isBillingSupported(apiVersion, packageName, arg);
            else if (code == CONSUME_PURCHASE) result = consumePurchase(apiVersion, packageName, arg);
            else if (code == GET_BUY_INTENT)
                result = getBuyIntent(apiVersion, packageName, arg, data.readString(), data.readString());
            else result = getPurchases(apiVersion, packageName, arg, data.readString());
            reply.writeNoException();
            // Int results are autoboxed to Integer, so this branch writes a bare int for callInt
            // to read. Bundles and null take the else branch.
            if (result instanceof Integer) {
                reply.writeInt((Integer) result);
            } else {
                // A 1/0 flag comes before the Bundle so that a null result can be told apart;
                // callBundle reads this flag first.
                reply.writeInt(result != null ? 1 : 0);
                if (result != null) ((Bundle) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
            return true;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            /** Sends the call; the reply is returned unread after its exception header. */
            private Parcel call(int code, int apiVersion, String packageName, String... args) throws RemoteException {
                // Both parcels come from the Parcel pool. data is always recycled in finally,
                // while reply is returned on success and then becomes the caller's to recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    for (String a : args) data.writeString(a);
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows any exception the service wrote in place of
                    // writeNoException, and otherwise leaves the read position at the result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives the reply, so it is recycled here
                    // before rethrowing.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private int callInt(int code, int apiVersion, String packageName, String... args) throws RemoteException {
                Parcel reply = call(code, apiVersion, packageName, args);
                // The finally recycles the reply after the int is read, whether or not the read
                // throws.
                try { return reply.readInt(); } finally { reply.recycle(); }
            }

            private Bundle callBundle(int code, int apiVersion, String packageName, String... args) throws RemoteException {
                Parcel reply = call(code, apiVersion, packageName, args);
                try {
                    // A zero flag means the service returned null; otherwise the Bundle is rebuilt
                    // from the rest of the reply.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally { reply.recycle(); }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return callInt(IS_BILLING_SUPPORTED, apiVersion, packageName, type);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                // The strings after packageName go in the order sku, type, developerPayload, which
                // is the order onTransact reads them.
                return callBundle(GET_BUY_INTENT, apiVersion, packageName, sku, type, developerPayload);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return callBundle(GET_PURCHASES, apiVersion, packageName, type, continuationToken);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                return callInt(CONSUME_PURCHASE, apiVersion, packageName, purchaseToken);
            }
        }
    }
}
