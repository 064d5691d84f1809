package com.evlevan.crossdj.utils.iabTools;

/** Stand-in for Google Play In-app Billing v3: one purchase of a SKU (see IabHelper). */
public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String toString() {
        return "PurchaseInfo:" + mSku;
    }
}
