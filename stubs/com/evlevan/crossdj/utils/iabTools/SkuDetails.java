package com.evlevan.crossdj.utils.iabTools;

/** Stand-in for Google Play In-app Billing v3: a SKU's catalogue entry (see IabHelper). */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
