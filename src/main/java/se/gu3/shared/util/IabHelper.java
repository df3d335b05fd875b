/*
 * Wraps the bound billing service behind callbacks. startSetup binds and probes support, and
 * connected() then gates every remote call. A purchase goes out through launchPurchaseFlow, which
 * keeps the listener, SKU, type and request code in fields, and comes back when the host activity
 * passes its result to handleActivityResult. Inventory queries and consumption run on a new worker
 * thread and post their listener call to a main-looper Handler. flagStartAsync and flagEndAsync
 * guard one shared busy flag, so starting a second async call before the first ends throws
 * IabAsyncInProgressException. dispose unbinds, after which async results are dropped.
 */
package se.gu3.shared.util;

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

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service: set-up, inventory queries, purchase flows and consumption.
 * A purchase counts only when its signature verifies against the app's base64 RSA public key.
 * The asynchronous calls answer on the main thread, one at a time.
 */
public class IabHelper {
    /**
     * The store's success code; IabResult.isSuccess compares against it, so anything else is a
     * failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper's own codes are negative from -1000 down, keeping them apart from the store's
     * response codes.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item-type strings sent to the service and stored on each Purchase; only ITEM_TYPE_INAPP may
     * be consumed.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";

    /**
     * Holds the application context, so the helper keeps no activity alive.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Set only once in-app billing support is confirmed; dispose clears it.
     */
    boolean mSetupDone = false;
    /**
     * Once true, a late service connection and the posted async results are ignored.
     */
    boolean mDisposed = false;
    /**
     * Decides whether subscription purchases may start and whether inventory queries also cover
     * subscriptions.
     */
    boolean mSubscriptionsSupported = false;
    /**
     * Busy flag shared by purchase, inventory and consume calls; it is changed only under the
     * instance lock in flagStartAsync and flagEndAsync.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the busy error and the logs.
     */
    String mAsyncOperation = "";
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Worker threads post their results here so that listeners run on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * State of the one pending purchase flow. It is set just before the buy intent is sent and
     * read back by handleActivityResult.
     */
    int mRequestCode;
    String mPurchasingItemType;
    String mPurchasingSku;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown by flagStartAsync when another async operation has not yet ended.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The key is only stored here; verifyPurchase decodes it on each check.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener gets its answer at once when binding fails, and otherwise from
     * onServiceConnected once the system connects.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is dropped without calling the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // In-app support is required: a non-zero code is passed to the listener and
                    // mSetupDone stays false.
                    int response = mService.isBillingSupported(ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
                        return;
                    }
                    // Subscription support is optional. A failure here only clears the flag, and
                    // setup still succeeds.
                    mSubscriptionsSupported = mService.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "not ") + "supported.");
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Clearing the service makes connected() false while mSetupDone stays true.
                mService = null;
            }
        };
        // The explicit package means only the store app's service can be bound. bindService
        // returns false when no such service exists.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Nothing was bound, so dispose must not try to unbind this connection.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when bound and then nulls the connection, so a second call does not unbind
     * again.
     */
    public void dispose() throws IabAsyncInProgressException {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mServiceConn = null;
        // With no listener left, a late handleActivityResult returns false.
        mPurchaseListener = null;
    }

    /**
     * True only after a successful setup and while the binding is alive.
     */
    public boolean connected() {
        return mSetupDone && mService != null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Claims the busy flag first. Every failure below releases it here. On success only
     * handleActivityResult releases it, so the host activity must forward its result.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener,
                            String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        if (!connected()) {
            result = new IabResult(IABHELPER_ERROR_BASE, "IAB helper is not set up.");
        } else if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                Bundle buyIntentBundle = mService.getBuyIntent(sku, itemType, extraData);
                // The buy intent is read only on a zero response. Any other code reaches the
                // listener with a null purchase.
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Stored before the intent is sent, so handleActivityResult can match the
                    // request code and find the listener when the answer arrives.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    mPurchasingSku = sku;
                    // Returns without calling the listener; the answer comes later through
                    // handleActivityResult.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                result = new IabResult(response, "Unable to buy item");
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // The claim ends before the listener runs, so the listener may start another operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the store's answer to a purchase flow on to its listener. Returns false for another request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase (never started, already answered or
        // disposed), returns false and leaves the busy flag alone.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Ends the async claim before any parsing, so even a malformed answer frees the helper.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing Intent counts as a bad response, but a missing RESPONSE_CODE counts as
        // success. For example, RESULT_OK with an Intent holding only purchase data and signature
        // goes on to verification.
        int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + ", response: " + responseCode);
        // Cancellation is tested first, so a cancelled flow reports IABHELPER_USER_CANCELLED
        // whatever the response code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else {
            try {
                // Without the store's data the purchase holds only the SKU bought, so that the inventory can be checked for it
                purchase = new Purchase(mPurchasingItemType, purchaseData != null ? purchaseData
                        : new JSONObject().put("productId", mPurchasingSku).toString(), dataSignature);
                // Only a result of 0 means the signature verified. With the other two codes the
                // purchase object still reaches the listener, unverified.
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchase data or signature.");
                } else if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                }
            } catch (JSONException e) {
                // Reached when the purchase JSON does not parse; the listener then gets a null
                // purchase.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The queries run on a new thread in a fixed order and stop at the first failure: owned in-app
     * items, then in-app details, then owned subscriptions and their details when subscriptions
     * are supported. The listener gets the inventory either way, possibly part-filled.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (result.isSuccess() && querySkuDetails) result = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                    if (result.isSuccess() && mSubscriptionsSupported) result = queryPurchases(inv, ITEM_TYPE_SUBS);
                    if (result.isSuccess() && mSubscriptionsSupported && querySkuDetails) result = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared on the main thread before the disposed check, so the
                        // helper is never left busy after dispose.
                        flagEndAsync();
                        if (!mDisposed) listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * The checks and the remote consume run on the worker thread, and the result is posted back
     * the same way as for the inventory query.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Subscriptions are refused before the connection is even checked.
                if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (!connected()) {
                    result = new IabResult(IABHELPER_ERROR_BASE, "IAB helper is not set up.");
                } else {
                    try {
                        logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                        // The token comes from the purchase JSON; a purchase parsed without one
                        // sends the empty string.
                        int response = mService.consumePurchase(purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // Adds the owned purchases of the type whose signatures verify
    IabResult queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // After a disconnect this returns an error result instead of calling a null service.
        if (!connected()) return new IabResult(IABHELPER_ERROR_BASE, "IAB helper is not set up.");
        Bundle ownedItems = mService.getPurchases(itemType);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
        // The lists are parallel: signature i signs data entry i.
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
                // Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            } else {
                // An unverified purchase is only logged; the query still reports success without
                // it.
                Log.w(TAG, "Purchase signature verification FAILED; not adding it.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // Adds the details of the owned SKUs of the type and of the SKUs named
    IabResult querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then requested ones not yet listed. For example, owned [a] plus
        // requested [a, b] queries [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // Nothing to ask for counts as success, and the service is not called.
        if (skuList.isEmpty()) return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(itemType, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying SKU details.");
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(json);
            logDebug("Got sku details: " + d.mSku);
            // Keyed by the productId in the details JSON; details without one land under the empty
            // string.
            inv.mSkuMap.put(d.mSku, d);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details query successful.");
    }

    // True only when the signature verifies over the signed data with the base64 RSA public key (SHA1withRSA)
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null as empty, so a null or empty key, data or signature fails
        // at once.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is hashed as its bytes in the platform default charset.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Synchronized so two threads cannot both see the flag clear and both start.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag without checking it; each operation calls this once on every path that ends
     * it.
     */
    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
