package com.torsatia.android.findsterduo.care.helper;

import com.torsatia.android.findsterduo.care.object.RemoteProduct;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Price of a store product, read from its SKU JSON, or of a product as the care gateway lists it.
 */
public class SkuDetails {
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mPriceCurrencyCode = o.getString("price_currency_code");
        mPriceAmountMicros = o.getLong("price_amount_micros");
    }

    public SkuDetails(RemoteProduct product) {
        mPriceCurrencyCode = product.price_currency_code;
        mPriceAmountMicros = product.price_amount_micros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** E.g. "USD 9.99". */
    public String getPriceWithCurrencyCode() {
        return String.format(Locale.US, "%s %.2f", mPriceCurrencyCode, mPriceAmountMicros / 1000000.0);
    }
}
