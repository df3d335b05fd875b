/*
 * Connects a Unity player activity to Android services: notification launch state, backed-up
 * preferences, Google Play in-app billing, emulator and signature checks, audio focus, vibration,
 * runtime permissions and string unescaping. Most public methods are called from the game and
 * answer later through UnityPlayer.UnitySendMessage, sent to a game object name stored beforehand
 * (gameObjectCallback for billing, gameObjectPermissionCallback for permissions). Billing must
 * begin with initIAB. Its setup callback queries inventory, and the later purchase, consume and
 * retry flows chain through listener fields that all stop once onDestroy has disposed and nulled
 * mHelper. Lifecycle callbacks keep static state such as currentActivity, startTime, the
 * notification fields and advertisingId current for readers that hold no instance.
 */
package se.gu3.shared;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import se.gu3.shared.util.IabHelper;
import se.gu3.shared.util.IabResult;
import se.gu3.shared.util.Inventory;
import se.gu3.shared.util.Purchase;
import se.gu3.shared.util.SkuDetails;

/**
 * Extends UnityPlayerActivity, so the player's own lifecycle runs inside the super calls. Each
 * override calls super first, except onDestroy, which releases audio focus before calling super.
 */
public class Gu3Activity extends UnityPlayerActivity {
    /**
     * Wall-clock milliseconds at the last onCreate. It is static, so it outlives a single
     * instance, and it stays -1 until the first onCreate, which millisecondsSinceActivityStart
     * then reports as -1.
     */
    public static long startTime = -1;

    /**
     * Written by the audio focus listener and by initOtherAudioPlaying. It is true whenever this
     * activity does not hold full music focus, including when focus was never requested.
     */
    public boolean isOtherAudioPlaying;

    /**
     * The most recently created instance. isPermissionGranted, grantPermission and the static
     * Gu3Fragment reach the activity through it, so onCreate must have run before any of them.
     */
    public static Gu3Activity currentActivity;

    /**
     * Launch-notification details, filled by InitialiseNotificationInfo on every onStart and
     * onNewIntent. All four are reset to empty strings when the intent did not come from a
     * notification, and a field can be null when a notification intent lacked that extra.
     */
    public static String notificationText = "";
    public static String notificationTitle = "";
    public static String notificationType = "";
    public static String notificationPayload = "";
    public static boolean openedFromNotification = false;
    /**
     * Counts intents delivered to this activity: onStart sets it to 1 and each onNewIntent adds
     * one, so a start followed by two new intents gives 3.
     */
    public static int intentNumber = 0;

    /**
     * Empty until the background lookup in fetchAdvertisingId finishes. After that it holds the
     * id, or null when the lookup failed.
     */
    public static String advertisingId = "";

    /**
     * Request code handed to the Play Services error dialog in makePlayServicesAvailable.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Target game object and method name for permission replies, set by
     * setPermissionCallbackTarget. They are static, so replies sent from the fragment reach the
     * same target.
     */
    private static String gameObjectPermissionCallback;
    private static String permissionGrantedCallbackName;

    /**
     * Reply strings sent as the message argument of permission callbacks.
     */
    private static final String PERMISSION_NOT_GRANTED = "PERMISSION_NOT_GRANTED";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PERMISSION_UNKNOWN = "PERMISSION_UNKNOWN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Gu3Activity created.");
        super.onCreate(savedInstanceState);
        // Published before any other code can use the static reference, because the permission
        // requests depend on it.
        currentActivity = this;
        startTime = System.currentTimeMillis();
        // Created once per activity, and backup() depends on it, so setBackupValue must not run
        // before onCreate.
        backupManager = new BackupManager(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart re-reads getIntent(), which onNewIntent keeps current through setIntent, so the
        // counter starts again from that intent.
        intentNumber = 1;
        InitialiseNotificationInfo(getIntent());

        // Logs every launch extra for diagnosis only; nothing below depends on it.
        if (getIntent()!=null)
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Log.d(TAG, "Gu3Activity extras key " +key + " = " + bundle.get(key));
                }
            }
        }

        // Requests audio focus again on each start. Any listener from an earlier start is released
        // first inside initOtherAudioPlaying.
        initOtherAudioPlaying();
        // Only starts a background lookup; advertisingId changes later, on the main thread.
        fetchAdvertisingId();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        intentNumber++;
        Log.d(TAG, "Gu3Activity opened via new intent: " + intentNumber);
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls, including the one in the next onStart, return
        // this intent instead of the original launch intent.
        setIntent(intent);
        InitialiseNotificationInfo(intent);
    }

    private void InitialiseNotificationInfo(Intent intent)
    {
        // Cleared first so that an intent without recognised extras always ends as
        // not-from-notification, even if an earlier intent had set the flag.
        openedFromNotification = false;

        if (intent!=null)
        {
            Bundle b = intent.getExtras();
            if (b!=null)
            {
                // A notificationId extra marks a locally posted notification that carries its own
                // type, payload, title and text. An extra missing from the bundle leaves its field
                // null.
                if (b.containsKey("notificationId"))
                {
                    openedFromNotification = true;
                    notificationType = (String) b.get("notificationType");
                    notificationPayload = (String) b.get("notificationPayload");
                    notificationTitle = (String) b.get("notificationTitle");
                    notificationText = (String) b.get("notificationText");
                }
                else if (b.containsKey("google.message_id")) {
                    openedFromNotification = true;
                    notificationType = "push";
                    notificationPayload = "";
                    notificationTitle = "";
                    notificationText = "";
                }
            }
        }
        // Clears values left from an earlier notification launch so none of them survive.
        if (!openedFromNotification)
        {
            notificationPayload = "";
            notificationTitle = "";
            notificationText = "";
            notificationType = "";
        }

        Log.d(TAG,"Gu3Activity opened from notification: " + (openedFromNotification?"YES":"NO") + ", Payload: " + notificationPayload);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes to the same preferences file that checkPurchaseCompleted reads. commit writes
        // synchronously, so the value is stored before onPause returns.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("_crashed","");
        edit.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Assigned in onCreate and null before that.
     */
    BackupManager backupManager;

    public void backup() {
        // Only tells the backup service that data changed; the backup itself runs later, when the
        // system schedules it.
        backupManager.dataChanged();
    }

    public void setBackupValue(String key, String value) {
        Log.d(TAG, "backup.set: " + key + " = " + value);
        // Values go into the profile preferences file. apply writes asynchronously, and backup()
        // then flags the change to the backup service.
        SharedPreferences.Editor cloudEditor = getSharedPreferences("profile", MODE_PRIVATE).edit();
        cloudEditor.putString(key, value);
        cloudEditor.apply();
        backup();
    }

    public String getBackupValue(String key, String defaultValue) {
        // Reads the same profile file and returns defaultValue when the key was never set.
        SharedPreferences cloudPrefs = getSharedPreferences("profile", MODE_PRIVATE);
        String res = cloudPrefs.getString(key, defaultValue);
        Log.d(TAG, "backup.get from prefs:" + key + " = " + res);
        return res;
    }

    // IAB
    String base64EncodedPublicKey;
    /**
     * The SKU waiting to be consumed. consume sets it and its query listener clears it, so a
     * second consume before the first query returns overwrites it.
     */
    String consumeSKU;
    IabHelper mHelper;
    /**
     * Built by initIAB from colon-separated strings. allSKUs lists the items followed by the
     * subscriptions and decides which entries the JSON catalogue contains.
     */
    ArrayList<String> itemSKUs;
    ArrayList<String> subscriptionSKUs;
    ArrayList<String> allSKUs;
    /**
     * Set only when billing setup succeeds and never reset. canPurchase and subscriptionsSupported
     * read it.
     */
    boolean canIab;
    /**
     * Game object that receives every billing reply.
     */
    String gameObjectCallback;
    /**
     * Method name for the JSON catalogue; SendJsonSkus does nothing while it is null.
     */
    String jsonSkusCallbackTargetName;

    static final String TAGIAB = "Gu3Shared:IAB";
    static final String TAG = "Gu3Shared";
    /**
     * Request code given to both purchase flows.
     */
    static final int RC_REQUEST = 2323;

    /**
     * Must run before any other billing call. It stores the key and callback target, builds the
     * SKU lists and starts setup, and a successful setup triggers the first inventory query. For
     * example, "gems:coins" with an empty subscription string gives two items, no subscriptions
     * and an allSKUs of size 2.
     */
    public void initIAB(final String itemSkuString, final String subscriptionSkuString, final String base64EncodedPublicKey, final String gameObjectCallback) {
        Log.d(TAGIAB, "Creating IAB helper.");
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        this.gameObjectCallback = gameObjectCallback;
        mHelper = new IabHelper(this, this.base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        itemSKUs = new ArrayList<String>();
        // split takes a regular expression; the escaped colon matches a literal colon separator.
        String[] parts = itemSkuString.split("\\:");
        for (int i = 0; i < parts.length; i++) {
            itemSKUs.add(parts[i]);
        }

        subscriptionSKUs = new ArrayList<String>();
        // Skipped when empty, because splitting an empty string yields one empty element that
        // would become a blank SKU.
        if (!subscriptionSkuString.isEmpty()) {
            String[] sparts = subscriptionSkuString.split("\\:");
            for (int i = 0; i < sparts.length; i++) {
                subscriptionSKUs.add(sparts[i]);
            }
        }

        allSKUs = new ArrayList<String>();
        allSKUs.addAll(itemSKUs);
        allSKUs.addAll(subscriptionSKUs);

        Log.d(TAGIAB, "Starting setup. Items: " + itemSKUs.size() + ", Subscriptions: " + subscriptionSKUs.size() + ", All: " + allSKUs.size());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAGIAB, "Setup finished.");
                // On failure canIab stays false, so canPurchase keeps returning false.
                if (!result.isSuccess()) {
                    Log.e(TAGIAB, "Problem setting up in-app billing: " + result);
                    return;
                }
                canIab = true;
                // onDestroy may have nulled the helper while setup was still running.
                if (mHelper == null) return;
                Log.d(TAGIAB, "Setup successful. Querying inventory.");
                try {
                    // The true argument also requests SKU details, which the inventory listener
                    // needs for SendJsonSkus.
                    mHelper.queryInventoryAsync(true, itemSKUs, subscriptionSKUs, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(TAGIAB, e.getMessage());
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after setup succeeds. It publishes the catalogue, reports owned subscriptions, and
        // then consumes at most one item purchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAGIAB, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAGIAB, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAGIAB, "Query inventory was successful.");

            // Sent before the ownership checks, so the game receives prices even when a later step
            // returns early.
            SendJsonSkus(inventory);

            /*
             * Check for items we own. Notify about subscriptions and try to
             * look for any purchases that are not completed yet. Finish with the first one.
             */

            for (String sku : subscriptionSKUs) {
                Purchase sub = inventory.getPurchase(sku);
                // Each owned subscription is reported as originalJson|signature, the same receipt
                // format that purchase replies use.
                if (sub != null && sub.getItemType().equals("subs")) {
                    Log.d(TAGIAB, "We have subscription " + sku + ". Notifying it.");
                    UnityPlayer.UnitySendMessage(gameObjectCallback, "OnSubscriptionItem", sub.getOriginalJson() + "|" + sub.getSignature());
                }
            }

            for (String sku : itemSKUs) {
                Purchase purchase = inventory.getPurchase(sku);
                // An item is consumed only when checkPurchaseCompleted returns true, meaning the
                // game has no pending record with a matching evid. Otherwise the receipt stays
                // saved in preferences for the game.
                if (purchase != null && verifyDeveloperPayload(purchase) && checkPurchaseCompleted(purchase)) {
                    try {
                        Log.d(TAGIAB, "We have " + sku + ". Consuming it.");
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAGIAB, e.getMessage());
                    }
                    // Stops after starting one consume; other owned items wait for a later query.
                    return;
                }
            }

            Log.d(TAGIAB, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Consumes by SKU in two asynchronous steps: an inventory query without SKU details finds the
     * owned Purchase, and consumeAsync then consumes it. The game hears the outcome through
     * OnConsumeComplete, but gets no reply at all when the helper is null.
     */
    public void consume(String sku) {
        if (mHelper == null) return;

        consumeSKU = sku;
        try {
            // If the query cannot start, only a log line is written and no OnConsumeComplete reply
            // is sent.
            mHelper.queryInventoryAsync(true, null, null, mGotInventoryListenerForConsume);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAGIAB, e.getMessage());
        }
    }

    // Listener that's called when we finish querying the owned items before consuming one
    IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForConsume = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAGIAB, "Query owned items finished.");

            // Replies ERROR_FAILURE when the helper is gone or the query failed.
            if (mHelper == null || result.isFailure()) {
                Log.d(TAGIAB, "Not initialised or failure.");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnConsumeComplete", "ERROR_FAILURE");
                return;
            }

            // Refuses with ERROR_ASYNC_IN_PROGRESS while another helper operation is running.
            if (mHelper.asyncInProgress()) {
                Log.d(TAGIAB, "Async operation in progress.");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnConsumeComplete", "ERROR_ASYNC_IN_PROGRESS");
                return;
            }

            String sku = consumeSKU;
            // Cleared before the lookup, so the pending SKU is used once whether or not it is
            // found.
            consumeSKU = null;
            Purchase purchase = inventory.getPurchase(sku);
            if (purchase == null) {
                Log.d(TAGIAB, "Purchase not found for " + sku + ". Not owned?");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnConsumeComplete", "ERROR_NOT_FOUND");
                return;
            }

            Log.d(TAGIAB, "Consuming " + sku);
            try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListenerForConsume);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAGIAB, e.getMessage());
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerForConsume = new IabHelper.OnConsumeFinishedListener() {
        // Replies SUCCESS without reading result, so the message confirms only that the consume
        // call returned.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAGIAB, "Consumption finished. Calling back");
            UnityPlayer.UnitySendMessage(gameObjectCallback, "OnConsumeComplete", "SUCCESS");
        }
    };

    // Sends the details of all known SKUs as JSON to the callback target
    void SendJsonSkus(Inventory inventory) {
        // Builds {"skus":[...]} with one object per SKU that has details, in allSKUs order, and
        // sends it to the configured method on gameObjectCallback. It returns silently when no
        // target method is set.
        if (jsonSkusCallbackTargetName == null) {
            // No json callback set
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (String sku : allSKUs) {
            SkuDetails details = inventory.getSkuDetails(sku);
            // SKUs the store does not know are logged and left out instead of failing the whole
            // message.
            if (details == null) {
                Log.e(TAGIAB, "JIAB: SKU not found " + sku);
                continue;
            }
            Log.d(TAGIAB, "JIAB: " + sku + "(" + details.getType() + ", " + details.getPrice() + ", " + details.getTitle() + ")");

            JSONObject jsonSku = new JSONObject();
            jsonSku.put("id", sku);
            // Store text goes through unescape_perl_string, which turns backslash escapes into
            // real characters and throws IllegalArgumentException on a malformed one.
            jsonSku.put("price", unescape_perl_string(details.getPrice()));
            jsonSku.put("title", unescape_perl_string(details.getTitle()));
            jsonSku.put("description", unescape_perl_string(details.getDescription()));
            // Converts micros to units as a float, so 990000 micros becomes 0.99.
            jsonSku.put("priceamount", details.getPriceAmountMicros() / (float) 1e6);
            jsonSku.put("currency", unescape_perl_string(details.getPriceCurrencyCode()));
            jsonSku.put("subsPeriod", details.getSubscriptionPeriod());
            jsonSku.put("subsFreeTrialPeriod", details.getFreeTrialPeriod());
            jsonArray.add(jsonSku);
        }

        jsonObject.put("skus", jsonArray);
        UnityPlayer.UnitySendMessage(gameObjectCallback, jsonSkusCallbackTargetName, jsonObject.toJSONString());
    }

    /**
     * The catalogue is sent only if this is set before initIAB's inventory query finishes.
     */
    public void setJsonSkusCallbackTarget(String callbackTargetName) {
        jsonSkusCallbackTargetName = callbackTargetName;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles results from both purchase and purchaseSubscription. It replies
        // OnPurchaseComplete with originalJson|signature on success, or with a string starting
        // "error:" otherwise.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAGIAB, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAGIAB, "Error purchasing: " + result);
                // For these two responses the outcome is checked again. The result and purchase
                // are kept, owned items are queried again (false skips SKU details), and
                // mRetryQueryOnErrorListener sends the final reply.
                if (result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED || result.getResponse() == IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE) {
                    Log.e(TAGIAB, "Retrying...");
                    retryOriginalResult = result;
                    retryPurchase = purchase;
                    try {
                        mHelper.queryInventoryAsync(false, null, null, mRetryQueryOnErrorListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAGIAB, e.getMessage());
                        // If the retry cannot start, the game still gets one reply that combines
                        // the original result with ERROR_CANT_RETRY_FAILURE.
                        UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "error:" + result + " -- " + "ERROR_CANT_RETRY_FAILURE");
                    }

                } else {
                    UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "error:" + result);
                }
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAGIAB, "Error purchasing. Authenticity verification failed.");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "error:authenticity verification failed");
                return;
            }

            Log.d(TAGIAB, "Purchase successful.");
            UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", purchase.getOriginalJson() + "|" + purchase.getSignature());

        }
    };

    /**
     * State carried from mPurchaseFinishedListener to the retry listener; each retry overwrites
     * it.
     */
    IabResult retryOriginalResult;
    Purchase retryPurchase;
    /**
     * Finishes a retried purchase. An error reply repeats the original result and the retry result
     * with a reason code, and a found purchase is reported exactly like a normal success.
     */
    IabHelper.QueryInventoryFinishedListener mRetryQueryOnErrorListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAGIAB, "Retry on error query owned items finished.");

            if (mHelper == null || result.isFailure()) {
                Log.d(TAGIAB, "Not initialised or failure.");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "original error:" + retryOriginalResult + " -- retry error:" + result + " -- " + "ERROR_FAILURE");
                return;
            }

            if (mHelper.asyncInProgress()) {
                Log.d(TAGIAB, "Async operation in progress.");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "original error:" + retryOriginalResult + " -- retry error:" + result + " -- " + "ERROR_ASYNC_IN_PROGRESS");
                return;
            }

            // The SKU of the failed purchase selects the owned purchase from the fresh inventory.
            String sku = retryPurchase.getSku();
            Purchase purchase = inventory.getPurchase(sku);
            if (purchase == null) {
                Log.d(TAGIAB, "Purchase not found for " + sku + ". Not owned?");
                UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", "original error:" + retryOriginalResult + " -- retry error:" + result + " -- " + "ERROR_NOT_PURCHASED");
                return;
            }

            Log.d(TAGIAB, "Purchase successful.");
            UnityPlayer.UnitySendMessage(gameObjectCallback, "OnPurchaseComplete", purchase.getOriginalJson() + "|" + purchase.getSignature());
        }
    };
    /**
     * Used only for the consume started by the initial inventory query. It only logs, so the game
     * gets no message for that consume.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAGIAB, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };

    @Override
    public void onDestroy() {
        endOtherAudioPlaying();
        super.onDestroy();

        Log.d(TAGIAB, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAGIAB, e.getMessage());
            }
            // A null helper is the signal every pending listener checks before stopping without a
            // reply.
            mHelper = null;
        }
    }

    /**
     * Hashes one signing certificate with the "SHA" message digest and returns the digest in
     * Base64, or an empty string if hashing fails. Base64.DEFAULT wraps lines, so the result ends
     * with a newline.
     */
    static String getSignature(Signature sig) {
        String signature = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(sig.toByteArray());
            signature = Base64.encodeToString(
                    md.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Could not obtain signature: " + e.getMessage());
        }
        return signature;
    }

    /**
     * Returns the app's signature digests joined by commas, so two certificates give
     * "digest1,digest2". Any lookup failure returns an empty string.
     */
    public String getPackageSignatures() {
        StringBuilder b = new StringBuilder();
        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature sig : pInfo.signatures) {
                // The comma is added before the digest is checked, so whether it appears depends
                // only on whether text was already appended.
                if (b.length() > 0) {
                    b.append(",");
                }
                String signature = getSignature(sig);
                if (!signature.isEmpty()) {
                    b.append(signature);
                }
            }
            return b.toString();
        } catch (Exception e) {
            Log.e(TAG, "getPackageSignature: " + e.getMessage());
        }
        return "";
    }

    public boolean isDebuggable() {
        Context context = getApplicationContext();
        // Reads the debuggable flag from the installed application info, so it reflects how the
        // package was built rather than a runtime setting.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Reads a system property by calling android.os.SystemProperties.get(String) through
     * reflection, because that class is not part of the public SDK. Any reflective or lookup
     * failure is logged and yields an empty string.
     */
    private String getSystemProperty(String key) {
        String value = "";
        try {
            Context context = getApplicationContext();
            ClassLoader cl = context.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);


            //Parameters
            Object[] params = new Object[1];
            params[0] = key;
            // get is static, so the class object passed as the receiver is ignored.
            value = (String) get.invoke(SystemProperties, params);
        } catch (Exception e) {
            Log.e(TAG, "getSystemProperty: " + e.getMessage());
        }
        return value;
    }

    /**
     * With a match string, returns the property only if it contains that string; with null,
     * returns any non-empty value. For example, ro.hardware "goldfish_x86" with match "goldfish"
     * returns "goldfish_x86".
     */
    private String checkProperty(String key, String match) {
        String property = getSystemProperty(key);
        if (match != null) {
            if (property.contains(match)) {
                return property;
            }
        } else if (property.length() > 0) {
            return property;
        }
        return "";
    }

    /**
     * Returns the first value that matches a known emulator sign, which tells the caller which
     * check fired, or an empty string on an ordinary device. Build constants are checked first,
     * then installed launcher packages, then system properties, and finally a folder on external
     * storage. This order decides which value is returned when several checks match.
     */
    public String getEmulatorInfo() {
        String[] knownFingerprints = {"generic", "unknown"};
        String[] knownModels = {"google_sdk", "Emulator", "Android SDK built for x86"};
        String[] knownDevices = {"goldfish", "vbox86"};
        String[] knownManufacturer = {"Genymotion"};
        String[] knownGeneric = {"generic"};
        String[] knownProducts = {"sdk", "google_sdk", "sdk_x86", "vbox86p"};

        /* Checking Build fingerprint.*/
        for (String pattern : knownFingerprints) {
            // startsWith catches fingerprints that begin with one of the patterns; the contains
            // check below also catches "generic" anywhere in the fingerprint.
            if (Build.FINGERPRINT.startsWith(pattern)) {
                return Build.FINGERPRINT;
            }
        }

        /* Checking generic build.*/
        if (Build.FINGERPRINT.contains("generic")) {
            return Build.FINGERPRINT;
        }

        /* Checking Build model.*/
        for (String pattern : knownModels) {
            if (Build.MODEL.contains(pattern)) {
                return Build.MODEL;
            }
        }

        /* Checking Build hardware.*/
        for (String pattern : knownDevices) {
            if (Build.HARDWARE.equals(pattern)) {
                return Build.HARDWARE;
            }
        }

        /* Checking manufacturers.*/
        for (String pattern : knownManufacturer) {
            if (Build.MANUFACTURER.contains(pattern)) {
                return Build.MANUFACTURER;
            }
        }

        /* Checking generic brand and device.*/
        for (String pattern : knownGeneric) {
            // Brand and device must both start with the pattern; either one alone is not enough.
            if (Build.BRAND.startsWith(pattern) && Build.DEVICE.startsWith(pattern)) {
                return Build.BRAND;
            }
        }

        /* Checking products.*/
        for (String pattern : knownProducts) {
            // Calling equals on the pattern avoids a null Build.PRODUCT. This is an exact match,
            // unlike the contains checks above.
            if (pattern.equals(Build.PRODUCT)) {
                return Build.PRODUCT;
            }
        }

        String r = checkPackageName();
        if (r.length() > 0) {
            return r;
        }

        r = checkProperty("ro.hardware", "goldfish");
        if (r.length() > 0) {
            return r;
        }

        // Any non-empty value counts for this property, which is why the match is null.
        r = checkProperty("ro.kernel.qemu", null);
        if (r.length() > 0) {
            return r;
        }

        r = checkProperty("ro.product.model", "sdk");
        if (r.length() > 0) {
            return r;
        }

        if (hasBluestacksFolder()) {
            return "BLUESTACK_FOLDER";
        }

        return "";
    }


    /**
     * True when a windows/BstSharedFolder directory exists under external storage. The path is
     * built with the platform separator.
     */
    static boolean hasBluestacksFolder() {
        File sdcard = Environment.getExternalStorageDirectory();
        String sddir = sdcard.toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder";
        return new File(sddir).exists();
    }

    /**
     * Returns the first listed package whose launch intent resolves to at least one activity, or
     * an empty string when none does.
     */
    private String checkPackageName() {
        String[] knownPackageNames = new String[]{"com.google.android.launcher.layouts.genymotion", "com.bluestacks", "com.bignox.app"};
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();

        for (String packageName : knownPackageNames) {
            Intent tryIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (tryIntent != null) {
                // Checks that the launch intent really resolves to an activity instead of relying
                // on its existence alone.
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(tryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (!resolveInfos.isEmpty()) {
                    return packageName;
                }
            } else {
                Log.d(TAG, "No intent for : " + packageName);
            }
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a billing helper the result is dropped and never reaches super.
        if (mHelper == null) {
            return;
        }

        // The helper claims results from its own purchase flows; any result it returns false for
        // goes to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        // The payload is read but not verified; every purchase is accepted.
        p.getDeveloperPayload();

        return true;
    }

    /**
     * Decides whether an owned item may be consumed. It returns false when an evid in the game's
     * preferences has the same SKU and equals the third colon field of the purchase payload, and
     * it stores the receipt under that evid if none is there yet. For example, evids "a1:b2", with
     * b2's sku equal to the purchase SKU and payload "x:y:b2", saves a receipt and returns false;
     * no evids returns true.
     */
    boolean checkPurchaseCompleted(Purchase p) {

        Context context = getApplicationContext();
        String evPrefsName = context.getPackageName() + ".v2.playerprefs";
        Log.d(TAGIAB, "checkPurchaseCompleted: loading prefs from " + evPrefsName);
        SharedPreferences prefs = context.getSharedPreferences(evPrefsName, MODE_PRIVATE);

        String evids = prefs.getString("iap%3Aevids", "");
        if (evids.equals("")) {
            Log.d(TAGIAB, "checkPurchaseCompleted: no evids found");
            return true;
        }

        String[] evidsList = evids.split(":");
        if (evidsList == null || evidsList.length == 0) {
            Log.d(TAGIAB, "checkPurchaseCompleted: empty evids found");
            return true;
        }

        boolean purchaseOk = true;
        for (int i = 0; i < evidsList.length; i++) {
            String evid = evidsList[i];
            // A missing sku entry reads as empty, so it never matches a real SKU.
            String sku = prefs.getString("iap%3Asku%3A" + evid, "");
            Log.d(TAGIAB, "checkPurchaseCompleted: checking evid=" + evid);

            if (!sku.equals(p.getSku())) {
                Log.d(TAGIAB, "checkPurchaseCompleted: sku differ " + sku + " != " + p.getSku());
                continue;
            }
            Log.d(TAGIAB, "checkPurchaseCompleted: checking sku=" + sku);

            String payload = p.getDeveloperPayload();
            if (payload == null) {
                Log.d(TAGIAB, "checkPurchaseCompleted: empty payload");
                continue;
            }
            Log.d(TAGIAB, "checkPurchaseCompleted: checking payload");

            // Payload fields are separated by colons and only the third one, index 2, is compared
            // with the evid, so payloads with fewer than three fields are skipped.
            String[] psplit = payload.split(":");
            if (psplit == null || psplit.length < 3) {
                Log.d(TAGIAB, "checkPurchaseCompleted: invalid payload " + payload);
                continue;
            }

            if (!evid.equals(psplit[2])) {
                Log.d(TAGIAB, "checkPurchaseCompleted: evid doesn't match " + evid + " != " + psplit[2]);
                continue;
            }

            String existingReceipt = prefs.getString("iap%3Areceipt%3A" + evid, "");
            // An existing receipt is kept rather than overwritten, so the first receipt stored for
            // an evid stays.
            if (!existingReceipt.equals("")) {
                Log.d(TAGIAB, "checkPurchaseCompleted: existing receipt found; moving on...");
            } else {
                String receipt = p.getOriginalJson() + "|" + p.getSignature();
                Log.d(TAGIAB, "checkPurchaseCompleted: setting receipt=" + receipt);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("iap%3Areceipt%3A" + evid, receipt);
                edit.commit();
            }
            // Any matching evid blocks consumption, whether the receipt was just written or was
            // already present.
            purchaseOk = false;
        }
        return purchaseOk;
    }

    /**
     * Starts an item purchase; the result arrives through onActivityResult and
     * mPurchaseFinishedListener. initIAB must run first, and a launch refused because another
     * operation is running is only logged, with no reply.
     */
    public void purchase(String sku, String developerPayload) {
        Log.d(TAGIAB, "Launching purchase flow for " + sku);
        try {
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAGIAB, e.getMessage());
        }
    }

    /**
     * Works like purchase but for subscription SKUs, and replies through the same listener.
     */
    public void purchaseSubscription(String sku, String developerPayload) {
        Log.d(TAGIAB, "Launching purchase flow for subscription " + sku);
        try {
            mHelper.launchSubscriptionPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAGIAB, e.getMessage());
        }
    }

    public boolean canPurchase() {
        // canIab is checked first, so mHelper is never touched when setup did not succeed.
        return canIab && mHelper.connected() && !mHelper.asyncInProgress();
    }

    public boolean subscriptionsSupported() {
        return canIab && mHelper.subscriptionsSupported();
    }

    /**
     * Opens a mail app prefilled with the recipient, subject and body; nothing happens when no app
     * handles mailto.
     */
    public void sendEmail(String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.setType("text/html");
        intent.setData(Uri.parse("mailto:"));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public long elapsedRealtime() {
        // Time since boot, including deep sleep. Unlike millisecondsSinceActivityStart, it is not
        // affected by changes to the wall clock.
        return SystemClock.elapsedRealtime();
    }

    public long millisecondsSinceActivityStart() {
        // Wall-clock difference since the last onCreate, so changing the device clock shifts it.
        if (startTime != -1) {
            return System.currentTimeMillis() - startTime;
        } else {
            return -1;
        }
    }

    public String getUserLanguage() {
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        String country = loc.getCountry();
        // Joins language and country with a hyphen when a country is set: "en" and "US" give
        // "en-US", while a language-only locale gives just "en".
        return country.length() > 0 ? lang+"-"+country : lang;
    }

    public boolean areNotificationsEnabled()
    {
        return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
    }

    /**
     * Opens this app's notification settings using the intent form each API level expects. Above O
     * it adds FLAG_ACTIVITY_NEW_TASK, O itself omits that flag, Lollipop to before O passes the
     * package and uid as app_package and app_uid extras, and KitKat falls back to the app details
     * page. Older versions do nothing, and a failure to start is only logged.
     */
    public void openNotificationSettings()
    {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();

        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                return;
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Gu3AlarmReceiver", "Go to settings error: "  + e);
        }
    }

    /**
     * Returns true only when the device has a vibrator, the ringer is not silent and
     * vibrate-when-ringing is not switched off. If that setting cannot be found, it assumes true.
     */
    public boolean isVibrateOn() {
        //if device has not vibrate feature, return false
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(!vibrator.hasVibrator()){
            return false;
        }else{
            //if silent mode is on, return false
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
                return false;
            }

            try {
                if(Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING) == 0){
                    return false;
                }
            } catch(Settings.SettingNotFoundException e) {
                //if error occured, return true
                return true;
            }
        }
        return true;
    }

    public void vibrate(int millis) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates once for millis milliseconds using the older single-duration call.
        v.vibrate(millis);
    }

    public boolean isSilentOn() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal, including vibrate, counts as silent here.
        // isVibrateOn, by contrast, rejects only full silent mode.
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public float getMediaVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Music stream volume as a fraction of its maximum, so level 7 of 15 gives about 0.47.
        return (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * Requests lasting music focus when the manifest meta-data allows it. A refused request, or no
     * request at all, leaves isOtherAudioPlaying true.
     */
    private void initOtherAudioPlaying() {

        // Releases any earlier listener so repeated onStart calls never leave several registered.
        endOtherAudioPlaying();

        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Any change other than a full gain, such as a transient loss or ducking, marks
                // other audio as playing.
                isOtherAudioPlaying = !(focusChange == AudioManager.AUDIOFOCUS_GAIN);
            }
        };

        // request audio focus
        if (doRequestAudioFocus()) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            isOtherAudioPlaying = (am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
        else
        {
            isOtherAudioPlaying = true;
        }
    }

    /**
     * Reads the boolean meta-data flag from this activity's manifest entry. Missing meta-data, a
     * missing key and a lookup error all default to requesting focus.
     */
    private boolean doRequestAudioFocus() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            Bundle metaData = ai.metaData;
            if (metaData != null)
            {
                boolean doRequest = metaData.getBoolean("se.gu3.shared.Gu3Activity.requestAudioFocus", true);
                Log.d(getClass().getSimpleName(), "se.gu3.shared.Gu3Activity.requestAudioFocus = " + doRequest);
                return doRequest;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return true;
    }

    /**
     * Does nothing when no listener is registered, and clearing the field makes a second call do
     * nothing.
     */
    private void endOtherAudioPlaying()
    {
        if (audioFocusChangeListener != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
            audioFocusChangeListener = null;
        }
    }

    /**
     * Looks up the advertising id off the main thread, because the Play Services call must not run
     * on it. The result is stored on the main thread in onPostExecute.
     */
    private void fetchAdvertisingId() {
        // fetch the advertising id in the background
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo= null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String id= null;
                try {
                    // A failed lookup leaves adInfo null. The caught NullPointerException turns
                    // that into a null id, which onPostExecute still stores.
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                Log.d(TAG, "AdId: " + id);
                advertisingId = id;
            }
        }.execute();
    }

    public boolean isStoreVersion() {
        try {
            // A non-empty installer package name means an installer recorded the install; installs
            // without one, and any error, return false.
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            return !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Checks whether Google Play Services is available on the device.
     */
    public boolean isPlayServicesInstalled() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();

        int isAvailable = gApi.isGooglePlayServicesAvailable(this);
        Log.i(TAG, "GPS: isGooglePlayServicesAvailable=" + isAvailable);
        // Only SUCCESS counts; other states, such as an outdated version, return false.
        return isAvailable == ConnectionResult.SUCCESS;
    }

    /**
     * Use Google Play Services Availability to make Google Play Services available
     */
    public void makePlayServicesAvailable() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();

        final int isAvailable = gApi.isGooglePlayServicesAvailable(this);

        // Resolvable problems show the Play Services dialog; any other problem closes this
        // activity with finish().
        if (isAvailable != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(isAvailable)) {
                gApi.getErrorDialog(this, isAvailable,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
        }
    }

    public void setPermissionCallbackTarget(String gameObjectCallback,
                                            String permissionGrantedCallbackName) {
        // The static fields are assigned through this, so the latest call applies to every
        // instance.
        this.gameObjectPermissionCallback = gameObjectCallback;
        this.permissionGrantedCallbackName = permissionGrantedCallbackName;
    }

    private void emitPermissionCallback(int permissionEnum,
                                        String callbackSuffix) {
        Log.i(TAG, String.format("Permission %d = %s", permissionEnum, callbackSuffix));
        // Replies are dropped unless a method name is set; the game object name itself is not
        // checked.
        if (this.permissionGrantedCallbackName != null && this.permissionGrantedCallbackName.length() > 0) {
            UnityPlayer.UnitySendMessage(this.gameObjectPermissionCallback,
                    this.permissionGrantedCallbackName,
                    callbackSuffix);
        }
    }

    /**
     * Maps the game's permission codes to manifest permission strings: 0 for reading and 1 for
     * writing external storage. Any other code throws, and callers turn that into an UNKNOWN or
     * DENIED reply.
     */
    public static String getPermissionStringFromEnumInt(
            int permissionEnum) throws Exception
    {
        switch (permissionEnum) {
            case 0:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case 1:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        Log.e(TAG,"Error. Unknown permissionEnum "+permissionEnum);
        throw new Exception(String.format("Error. Unknown permissionEnum %d",
                permissionEnum));
    }

    public void isPermissionGranted(int permissionEnum) {
        // Before Marshmallow, permissions are granted at install time, so GRANTED is reported
        // without a check.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG, "Build.VERSION.SDK_INT < 23 ("
                    + android.os.Build.VERSION.SDK_INT + ")");
            emitPermissionCallback(permissionEnum, PERMISSION_GRANTED);
            return;
        }

        // Only checks and replies GRANTED or NOT_GRANTED and never shows a prompt; an unknown code
        // replies PERMISSION_UNKNOWN.
        try {
            String permission = getPermissionStringFromEnumInt(permissionEnum);

            if (currentActivity
                    .checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permisssion " + permissionEnum + "already granted");
                emitPermissionCallback(permissionEnum, PERMISSION_GRANTED);
            } else {
                emitPermissionCallback(permissionEnum, PERMISSION_NOT_GRANTED);
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            emitPermissionCallback(permissionEnum, PERMISSION_UNKNOWN);
        }
    }

    /**
     * Checks first, then prompts through a Gu3Fragment that has no view. The game receives
     * NOT_GRANTED before the prompt appears, and a second reply, GRANTED or DENIED, once the user
     * answers. An unknown code replies DENIED.
     */
    public void grantPermission(int permissionEnum) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG, "Build.VERSION.SDK_INT < 23 ("
                    + android.os.Build.VERSION.SDK_INT + ")");
            emitPermissionCallback(permissionEnum, PERMISSION_GRANTED);
            return;
        }

        try {
            String permission = getPermissionStringFromEnumInt(permissionEnum);

            if (currentActivity
                    .checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permisssion " + permissionEnum + "already granted");
                emitPermissionCallback(permissionEnum, PERMISSION_GRANTED);
            } else {
                emitPermissionCallback(permissionEnum, PERMISSION_NOT_GRANTED);
                // No explanation needed, we can request the permission.
                Log.i(TAG, "Constructing request");

                FragmentManager fm = currentActivity.getFragmentManager();
                Gu3Fragment frag = new Gu3Fragment();
                frag.setCode(permissionEnum);
                FragmentTransaction trans = fm.beginTransaction();

                // Container id 0 adds the fragment without a view, and the fragment's onStart then
                // issues the request.
                trans.add(0, frag);
                trans.commit();
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            emitPermissionCallback(permissionEnum, PERMISSION_DENIED);
        }
    }

    /**
     * A fragment with no view that exists only to call requestPermissions and receive the result;
     * it removes itself after replying. Its code also serves as the request code.
     */
    public static class Gu3Fragment extends Fragment {
        private int _code = 0;

        public void setCode(int code) {
            _code = code;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onStart() {
            super.onStart();
            try {
                String permission = getPermissionStringFromEnumInt(_code);
                String[] perms = new String[] { permission };
                Log.i(TAG, "fragment start " + permission);
                // The permission code doubles as the request code, which
                // onRequestPermissionsResult checks.
                requestPermissions(perms, _code);
            } catch (Exception e) {
                Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));

                Gu3Activity.currentActivity.emitPermissionCallback(_code, PERMISSION_DENIED);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions,
                                               int[] grantResults) {
            Log.i(TAG, "onRequestPermissionsResult: ");

            // Results for other request codes are ignored and the fragment stays attached.
            if (requestCode != _code) {
                return;
            }
            // An empty grantResults array, which the platform delivers when the request is
            // interrupted, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "PERMISSION_GRANTED");
                Gu3Activity.currentActivity.emitPermissionCallback(_code,
                        PERMISSION_GRANTED);
            } else {
                Log.i(TAG, "PERMISSION_DENIED");
                Gu3Activity.currentActivity.emitPermissionCallback(_code,
                        PERMISSION_DENIED);
            }

            // Removes itself so that it does not ask again on a later onStart.
            FragmentTransaction trans = Gu3Activity.currentActivity
                    .getFragmentManager().beginTransaction();
            trans.remove(this);
            trans.commit();
        }

    }

    static public final String unescape_perl_string(String oldstr) {

        /*
         * Takes oldstr as a string, not as a literal, and expands any \
         * constructs from it.
         */

        int len = oldstr.length();
        StringBuffer buf = new StringBuffer(len);
        int i;
        boolean backslash = false;

        for (i = 0; i < oldstr.length(); i++) {
            // Works on code points; for a supplementary character, i skips the low surrogate so
            // the pair is copied once.
            int c = oldstr.codePointAt(i);
            if (oldstr.codePointAt(i) > Character.MAX_VALUE) {
                i++;
            }

            // Outside an escape every character is copied unchanged; a backslash only sets the
            // flag for the next character.
            if (!backslash) {
                if (c == '\\') {
                    backslash = true;
                } else {
                    buf.append(Character.toChars(c));
                }
                continue;
            }

            // A doubled backslash is written out as two backslashes and ends the escape.
            if (c == '\\') {
                buf.append('\\');
                buf.append('\\');
                backslash = false;
                continue;
            }

            switch (c) {
                case 'r':
                    buf.append('\r');
                    break;

                case 'n':
                    buf.append('\n');
                    break;

                case 'f':
                    buf.append('\f');
                    break;

                case 'b':
                    buf.append("\\b");
                    break;

                case 't':
                    buf.append('\t');
                    break;

                case 'a':
                    buf.append('\007');
                    break;

                case 'e':
                    buf.append('\033');
                    break;

                case 'c': {
                    // \c takes the next character and flips bit 64, so \cA (65) becomes 1 and \c?
                    // (63) becomes 127.
                    i++;
                    if (i == oldstr.length()) {
                        die("trailing \\c");
                    }
                    c = oldstr.codePointAt(i);
                    if (c > 0x7f) {
                        die("expected ASCII after \\c");
                    }
                    buf.append(Character.toChars(c ^ 64));
                    break;
                }

			/* in octal, up to three digits, estilo C */
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7': {
                    int val = 0;
                    int digits = 0;
                    // after \0 the digits follow it; for \1 to \7 the digit itself is the first one
                    if (c != '0') {
                        // For example, \101 reads the digits 101, octal for 65, giving 'A', and
                        // \012 reads 12, giving 10, a newline. At most three digits are read.
                        i--;
                    }
                    int start = i + 1;
                    if (start != oldstr.length()) {
                        for (int j = 0; j <= 2; j++) {
                            if (start + j == oldstr.length()) {
                                break;
                            }
                            c = oldstr.charAt(start + j);
                            if (c < '0' || c > '7') {
                                break;
                            }
                            digits++;
                        }
                        // \0 with no octal digit after it becomes a NUL character.
                        if (digits == 0) {
                            buf.append('\0');
                            break;
                        }
                        String temp = oldstr.substring(start, start + digits);
                        try {
                            val = Integer.parseInt(temp, 8);
                        } catch (NumberFormatException e) {
                            die("invalid octal value for \\0 escape");
                        }
                        buf.append(Character.toChars(val));
                        // Leaves i on the last digit used, so the loop's i++ moves past it.
                        i = start + digits - 1;
                    } else { /* trailing \0 is like \000 */
                        buf.append(Character.toChars('\0'));
                    }
                    break;
                }

                case '8':
                case '9': {
                    die("illegal octal digit");
                    break;
                }

			/* hex, 2 digits unbraced, up to 8 digits in braces */
                case 'x':
                {
                    int val;

                    // The unbraced form reads exactly two hex digits, the braced form up to eight
                    // before the closing brace. For example, \x41 gives 'A' and \x{263A} gives
                    // code point 0x263A.
                    if (i + 2 > oldstr.length()) {
                        die("string too short for \\x escape");
                    }

                    i++;

                    boolean saw_brace = false;

                    if (oldstr.charAt(i) == '{') {
                        saw_brace = true;
                        i++;
                    }

                    int j;
                    for (j = 0; j < 8; j++) {
                        if (!saw_brace && j == 2) {
                            break;
                        }

                        c = oldstr.charAt(i + j);
                        if (c > 127) {
                            die("illegal non-ASCII hex digit in \\x escape");
                        }

                        if (saw_brace && (c == '}')) {
                            break;
                        }

                        if (!((c >= '0' && c <= '9')
                            || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                            die(String
                                .format(
                                    "illegal hex digit #%d '%c' in \\x", c, c));
                        }
                    }

                    if (j == 0) {
                        die("empty braces in \\x{} escape");
                    }
                    try {
                        val = Integer.parseInt(oldstr.substring(i, i + j), 16);
                    } catch (NumberFormatException e) {
                        die("invalid hex value for \\x escape");
                        val = 0;
                    }

                    buf.append(Character.toChars(val));
                    // Counts the closing brace, so i += j - 1 leaves i on it: for \x{263A}, j is
                    // 4, becomes 5, and i ends on the brace.
                    if (saw_brace) {
                        j++;
                    }
                    i += j - 1;
                    break;
                }

                case 'u':
                {
                    int val;

                    if (i + 4 > oldstr.length()) {
                        die("string too short for \\u escape");
                    }

                    i++;

                    for (int j = 0; j < 4; j++) {
                        c = oldstr.charAt(i + j);
                        if (c > 127) {
                            die("illegal non-ASCII hex digit in \\u escape");
                        }
                    }

                    try {
                        val = Integer.parseInt(oldstr.substring(i, i + 4), 16);
                    } catch (NumberFormatException e) {
                        die("invalid hex value for \\u escape");
                        val = 0;
                    }

                    buf.append(Character.toChars(val));
                    i += 4 - 1;
                    break;
                }

                case 'U':
                {
                    int val;

                    // \U needs eight hex digits, which allows code points above 0xFFFF;
                    // Character.toChars throws for values outside the Unicode range.
                    if (i + 8 > oldstr.length()) {
                        die("string too short for \\U escape");
                    }

                    i++;

                    for (int j = 0; j < 8; j++) {
                        c = oldstr.charAt(i + j);
                        if (c > 127) {
                            die("illegal non-ASCII hex digit in \\U escape");
                        }
                    }

                    try {
                        val = Integer.parseInt(oldstr.substring(i, i + 8), 16);
                    } catch (NumberFormatException e) {
                        die("invalid hex value for \\U escape");
                        val = 0;
                    }

                    buf.append(Character.toChars(val));
                    i += 8 - 1;
                    break;
                }

                default:
                    // Unknown escapes such as \q are kept unchanged, backslash included.
                    buf.append('\\');
                    buf.append(Character.toChars(c));
                    break;

            }
            backslash = false;
        }

        // A lone backslash at the end of the string is kept.
        if (backslash) {
            buf.append('\\');
        }

        return buf.toString();
    }

    /**
     * Formats each code point as uppercase hex after a single U+ prefix, separated by dots. "Hi"
     * gives U+48.69, and an empty string gives an empty result rather than a bare U+.
     */
    static public final String uniplus(String s) {

        if (s.length() == 0) {
            return "";
        }

        /* Initial capacity only; the buffer grows as needed. */

        StringBuffer sb = new StringBuffer(s.length() * 3 + 2);

        sb.append("U+");

        for (int i = 0; i < s.length(); i++) {
            sb.append(String.format("%X", s.codePointAt(i)));
            // Skips the low surrogate so a supplementary character prints as one code point.
            if (s.codePointAt(i) > Character.MAX_VALUE) {
                i++;
            }
            if (i + 1 < s.length()) {
                sb.append(".");
            }
        }

        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException with the message; unescape_perl_string uses it to reject
     * malformed escapes.
     */
    static private final void die(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * Writes to standard output, which Android sends to the system log by default.
     */
    static private final void say(String what) {
        System.out.println(what);
    }

}
