/*
 * Reads one details JSON into fields when constructed; IabHelper keys each result by mSku in the
 * inventory.
 */
package se.gu3.shared.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of an SKU, from its details JSON; "" where the store gives none.
 */
public class SkuDetails {
    /**
     * No public getter; IabHelper reads it directly from within the package.
     */
    String mSku;
    String mType;
    String mPrice;
    /**
     * Price in millionths of the currency unit, for example 1990000 for 1.99; 0 when absent, since
     * optLong defaults to 0.
     */
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mTitle;
    String mDescription;
    String mSubscriptionPeriod;
    String mFreeTrialPeriod;

    /**
     * Fails only when the text is not a JSON object. Each missing field falls back to "" or 0
     * instead of throwing.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mSubscriptionPeriod = o.optString("subscriptionPeriod");
        mFreeTrialPeriod = o.optString("freeTrialPeriod");
    }

    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getSubscriptionPeriod() { return mSubscriptionPeriod; }
    public String getFreeTrialPeriod() { return mFreeTrialPeriod; }
}
