/*
 * Checks Gu3Activity's billing calls on Robolectric against a StandInBillingService holding one
 * in-app and one subscription product. It reads back what reached the game through
 * UnitySendMessage, using Gu3ActivityTest's sent(). A test registers the store for the billing
 * bind, calls initIAB, then settles the main looper until the helper's async work ends. Buy-screen
 * answers are fed in through callOnActivityResult. The last test writes player prefs directly to
 * probe checkPurchaseCompleted.
 */
package se.gu3.shared;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import se.gu3.shared.util.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.gu3.shared.Gu3ActivityTest.sent;

/**
 * Gu3Activity's billing jobs against the stand-in store, which Robolectric hands to the billing service bind.
 * No key is made: the helper is given none that verifies, so every purchase signature is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class Gu3BillingTest {
    /**
     * Given to initIAB as the key; the tests expect every signature checked against it to fail.
     */
    static final String NOT_A_KEY = "not-a-key";
    /**
     * Its payload names SKU coins_100 and event ev1, which the last test matches against stored
     * events.
     */
    static final String PURCHASE_JSON = "{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"gu3:coins_100:ev1\"}";

    Application app;
    StandInBillingService store;
    ActivityController<Gu3Activity> controller;
    Gu3Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new StandInBillingService(app);
        store.addProduct("coins_100", "inapp", "10,00\\x{a0}kr", "100 coins \\u2014 best", "A bag\\nof coins",
                10000000L, "SEK", null, null);
        store.addProduct("vip_month", "subs", "$4.99", "VIP", "Monthly", 4990000L, "USD", "P1M", "P1W");
        controller = Robolectric.buildActivity(Gu3Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Without this before initIAB, the bind finds no service and setup fails, which
     * setUpFailsCleanlyWhereNoBillingServiceAnswers relies on.
     */
    void storeAnswersTheBind() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    void initIAB() throws InterruptedException {
        // SKUs are colon-separated; coins_500 is not in the catalogue, so only coins_100 and
        // vip_month come back.
        activity.initIAB("coins_100:coins_500", "vip_month", NOT_A_KEY, "Store");
        settle();
    }

    /** Runs the main looper until the helper's asynchronous work has answered. */
    void settle() throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep, roughly 5 seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.mHelper == null || !activity.mHelper.asyncInProgress()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("billing did not answer");
    }

    String last() {
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return sent().get(sent().size() - 1);
    }

    @Test
    public void initIABSendsTheCatalogueToTheCallbackTarget() throws Exception {
        storeAnswersTheBind();
        activity.setJsonSkusCallbackTarget("OnSkus");
        initIAB();

        assertEquals(1, sent().size());
        // The prefix is built from the game object passed to initIAB, then the method set by
        // setJsonSkusCallbackTarget, then UnitySendMessage's ": " separator.
        assertTrue(last().startsWith("Store.OnSkus: "));
        JSONArray skus = (JSONArray) ((JSONObject) JSONValue.parse(last().substring("Store.OnSkus: ".length()))).get("skus");
        assertEquals(2, skus.size());
        JSONObject coins = (JSONObject) skus.get(0);
        assertEquals("coins_100", coins.get("id"));
        assertEquals("10,00\u00a0kr", coins.get("price"));
        assertEquals("100 coins \u2014 best", coins.get("title"));
        assertEquals("A bag\nof coins", coins.get("description"));
        // price_amount_micros 10000000 divided by 1000000 gives 10.0.
        assertEquals(10.0, ((Number) coins.get("priceamount")).doubleValue(), 0.0001);
        assertEquals("SEK", coins.get("currency"));
        // org.json's put drops a null value, so the in-app product carries no period, and the
        // callback is expected to give an empty string.
        assertEquals("", coins.get("subsPeriod"));
        JSONObject vip = (JSONObject) skus.get(1);
        assertEquals("vip_month", vip.get("id"));
        assertEquals("P1M", vip.get("subsPeriod"));
        assertEquals("P1W", vip.get("subsFreeTrialPeriod"));
    }

    @Test
    public void canPurchaseAndSubscriptionsFollowTheSetUp() throws Exception {
        storeAnswersTheBind();
        activity.initIAB("coins_100", "", NOT_A_KEY, "Store");
        assertFalse(activity.canPurchase());
        assertFalse(activity.subscriptionsSupported());

        settle();

        assertTrue(activity.canPurchase());
        assertTrue(activity.subscriptionsSupported());
    }

    @Test
    public void setUpFailsCleanlyWhereNoBillingServiceAnswers() throws Exception {
        activity.setJsonSkusCallbackTarget("OnSkus");
        initIAB();
        assertFalse(activity.canPurchase());
        assertFalse(activity.subscriptionsSupported());

        // With no helper set up, consume answers ERROR_FAILURE and purchase reports the helper's
        // -1000 error; both arrive in call order.
        activity.consume("coins_100");
        settle();
        activity.purchase("coins_100", "gu3:coins_100:ev1");

        assertEquals(Arrays.asList("Store.OnConsumeComplete: ERROR_FAILURE",
                "Store.OnPurchaseComplete: error:IabResult: IAB helper is not set up. (response: -1000)"), sent());
    }

    @Test
    public void purchasesLaunchTheStoreAndReportItsCancel() throws Exception {
        storeAnswersTheBind();
        initIAB();
        ShadowActivity shadow = shadowOf(activity);

        activity.purchase("coins_100", "gu3:coins_100:ev1");
        // The buy screen was started as an IntentSender request with RC_REQUEST, and the helper
        // stays busy until its result is handed back.
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        assertEquals(Gu3Activity.RC_REQUEST, request.requestCode);
        assertTrue(activity.mHelper.asyncInProgress());
        // buyScreenAnswer carries RESPONSE_CODE 1, which comes back as the helper's -1005 User
        // cancelled result and frees it for the next purchase.
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, store.buyScreenAnswer());

        activity.purchaseSubscription("vip_month", "gu3:vip_month:ev2");
        request = shadow.getLastIntentSenderRequest();
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, store.buyScreenAnswer());

        // The store answers getBuyIntent for an unknown SKU with 4, so no screen is started and
        // the error comes straight back.
        activity.purchase("coins_unknown", "gu3:coins_unknown:ev3");

        assertEquals(Collections.nCopies(2, "Store.OnPurchaseComplete: error:IabResult: User cancelled. (response: -1005)"),
                sent().subList(0, 2));
        assertEquals("Store.OnPurchaseComplete: error:IabResult: Unable to buy item (response: 4)", last());
        assertFalse(activity.mHelper.asyncInProgress());
    }

    @Test
    public void aPurchaseThatFailsVerificationOrHasNoDataIsRecheckedAndNotPurchased() throws Exception {
        storeAnswersTheBind();
        initIAB();
        // Gives the store an owned coins_100 for the recheck to find; its signature cannot pass
        // either, and the result is still expected to end in ERROR_NOT_PURCHASED.
        store.recordPurchase("inapp", PURCHASE_JSON, "c2lnbmF0dXJl");

        activity.purchase("coins_100", "gu3:coins_100:ev1");
        // A hand-made successful answer, since the store's own buy screen only ever answers
        // cancelled.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).callOnActivityResult(Gu3Activity.RC_REQUEST, Activity.RESULT_OK, answer);
        settle();

        assertEquals(1, sent().size());
        assertTrue(last(), last().startsWith("Store.OnPurchaseComplete: original error:IabResult: Signature verification failed for sku coins_100 (response: -1003)"));
        assertTrue(last(), last().endsWith(" -- ERROR_NOT_PURCHASED"));

        // The store says OK but hands no purchase data (-1006): rechecked the same way
        activity.purchase("coins_100", "gu3:coins_100:ev1");
        shadowOf(activity).callOnActivityResult(Gu3Activity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        settle();

        assertEquals(2, sent().size());
        assertTrue(last(), last().startsWith("Store.OnPurchaseComplete: original error:IabResult: IAB returned null purchase data or signature. (response: -1006)"));
        assertTrue(last(), last().endsWith(" -- ERROR_NOT_PURCHASED"));
    }

    @Test
    public void consumeOfAnItemThatIsNotOwnedReportsNotFound() throws Exception {
        storeAnswersTheBind();
        initIAB();
        // The store holds coins_100 with a signature NOT_A_KEY cannot verify, and consume is still
        // expected to report ERROR_NOT_FOUND.
        store.recordPurchase("inapp", PURCHASE_JSON, "c2lnbmF0dXJl");

        activity.consume("coins_100");
        settle();

        assertEquals(Arrays.asList("Store.OnConsumeComplete: ERROR_NOT_FOUND"), sent());
    }

    @Test
    public void destroyDisposesTheHelper() throws Exception {
        storeAnswersTheBind();
        initIAB();

        // onDestroy is expected to dispose the helper and null it, which ends the billing bind.
        controller.pause().stop().destroy();

        assertNull(activity.mHelper);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void checkPurchaseCompletedStoresTheReceiptOfAPendingPurchase() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0);
        Purchase pending = new Purchase("inapp", PURCHASE_JSON, "sig");
        // With no pending events stored, the purchase matches nothing and is reported as completed
        // (true).
        assertTrue(activity.checkPurchaseCompleted(pending));

        // Pending events ev0 and ev1, each with its SKU; the keys are the activity's prefixes with
        // ':' percent-encoded as %3A.
        prefs.edit().putString("iap%3Aevids", "ev0:ev1").putString("iap%3Asku%3Aev0", "coins_500")
                .putString("iap%3Asku%3Aev1", "coins_100").commit();
        // The payload's SKU coins_100 and event ev1 match a pending entry, so the result is false
        // and the receipt is stored as data|signature under ev1.
        assertFalse(activity.checkPurchaseCompleted(pending));
        assertEquals(PURCHASE_JSON + "|sig", prefs.getString("iap%3Areceipt%3Aev1", null));

        assertFalse(activity.checkPurchaseCompleted(new Purchase("inapp", PURCHASE_JSON, "other-sig")));
        assertEquals(PURCHASE_JSON + "|sig", prefs.getString("iap%3Areceipt%3Aev1", null));

        // Unmatched cases all give true: event ev9 is not pending, coins_900 differs from ev1's
        // coins_100, and a bare "ev1" payload lacks the gu3:sku: form.
        assertTrue(activity.checkPurchaseCompleted(new Purchase("inapp", PURCHASE_JSON.replace("ev1", "ev9"), "sig")));
        assertTrue(activity.checkPurchaseCompleted(new Purchase("inapp", PURCHASE_JSON.replace("coins_100", "coins_900"), "sig")));
        assertTrue(activity.checkPurchaseCompleted(new Purchase("inapp", "{\"productId\":\"coins_100\",\"developerPayload\":\"ev1\"}", "sig")));
    }
}
