/*
 * Answers from a catalogue and a purchase list that its caller fills; unlike Google Play, it signs
 * nothing and charges nothing, and a buy screen's answer can only be cancelled.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service, which these machines do not have: a store whose catalogue
 * its caller fills. It answers unpaid: nothing is owned unless its caller records a purchase, which it can't
 * sign, and its buy screen's answer carries no purchase (cancelled). On Robolectric, the example and the tests
 * hand it to bindService and bring its buy screen's answer back to the activity.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String BUY_SCREEN = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final ArrayList<String[]> owned = new ArrayList<String[]>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String type, String price, String title, String description,
                           long priceAmountMicros, String currency, String subscriptionPeriod, String freeTrialPeriod) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("title", title).put("description", description).put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currency).put("subscriptionPeriod", subscriptionPeriod)
                    .put("freeTrialPeriod", freeTrialPeriod));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void recordPurchase(String type, String purchaseJson, String signature) throws JSONException {
        owned.add(new String[]{type, purchaseJson, signature, new JSONObject(purchaseJson).optString("purchaseToken")});
    }

    /** What the buy screen hands back to the activity: the user cancelled. */
    public Intent buyScreenAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public int isBillingSupported(String type) {
        return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(String sku, String type, String developerPayload) {
        JSONObject product = catalogue.get(sku);
        // Owned products still get a buy intent here, while Google Play refuses an in-app item
        // that is already owned.
        if (product == null || !type.equals(product.optString("type"))) {
            return answer(4);
        }
        Intent screen = new Intent(BUY_SCREEN).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(String type) {
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                purchases.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = answer(0);
        // No continuation token or INAPP_PURCHASE_ITEM_LIST is ever added, unlike Google Play, so
        // all owned purchases come back in one answer.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(String purchaseToken) {
        for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
            if (purchaseToken.equals(it.next()[3])) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
