/*
 * The methods here leave out the API-version and package-name arguments that the real service
 * takes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of Google Play's in-app billing service, which these machines do not have.
 * Written from IabHelper's calls. Every answer is a Bundle with RESPONSE_CODE (0 = OK) beside its data.
 * Stub is a local Binder, so that bindService can hand an implementation over and IabHelper gets it back.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(String type) throws RemoteException;

    /** DETAILS_LIST: the details JSON of each SKU of the type in ITEM_ID_LIST that the store knows. */
    Bundle getSkuDetails(String type, Bundle skusBundle) throws RemoteException;

    /** BUY_INTENT: a PendingIntent for the store's buy screen. */
    Bundle getBuyIntent(String sku, String type, String developerPayload) throws RemoteException;

    /** INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the owned purchases of the type. */
    Bundle getPurchases(String type) throws RemoteException;

    int consumePurchase(String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A remote binder gives null here; the real generated Stub wraps it in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
