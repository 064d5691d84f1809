package com.evlevan.crossdj.utils.iabTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play In-app Billing v3 (the helper that binds the Play Store's billing
 * service). There is no Play Store here: setup succeeds, the inventory gives every SKU asked for
 * a price and holds no purchase, and a purchase flow answers "cancelled by the user". Nothing is
 * ever paid: only test code of this package writes {@link #sPaidSkus}.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final String TAG = "IabHelper";

    /** SKUs the Play account owns, per application; written only by tests (TestBilling). */
    static final Map<Context, Set<String>> sPaidSkus = new WeakHashMap<>();

    /** The one price the stand-in's catalogue shows for every SKU. */
    static final String PRICE = "$1.99";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
    }

    /** Answers, as the billing service's connection does, later on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        Inventory inv = new Inventory();
        for (String sku : paidSkus()) {
            inv.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                inv.addSkuDetails(new SkuDetails(sku, PRICE));
            }
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        queryInventory(querySkuDetails, null, null));
            }
        });
    }

    public boolean checkInAppBought(Activity act, String sku) {
        return paidSkus().contains(sku);
    }

    /** No purchase screen exists: the flow ends at once as if the user cancelled it. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Log.i(TAG, "Purchase flow for " + sku + ": no Play Store, cancelled.");
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
    }

    /** No purchase flow is ever left pending, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private Set<String> paidSkus() {
        Set<String> paid = sPaidSkus.get(mContext);
        return paid != null ? new HashSet<>(paid) : Collections.<String>emptySet();
    }
}
